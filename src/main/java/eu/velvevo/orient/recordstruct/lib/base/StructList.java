package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Liste ouverte : on ne connait à priori pas la taille de ses entités
 * Son corps est écrit en fin de @StructEnv, et on a donc en début de structure l'indication de la longueur totale de ses données
 * 
 *
 */
public class StructList extends StructAbstract<ValueList<?>> implements IStructList<ValueList<?>>{
  
  
  /**
   * <p>
   * En cas de moveEntries.</br>
   * Definit si on vérifie que les entries sont nulls ou si on les déclare null, si on les détruit ou si on les copie.</br>
   * Par défaut {@link #assertCheck}<br/>
   * Pour les {@link StructIterable} optimisés, définit si on vérifie que les entries sont nulls avant de les déclarer comme null (dans ce cas elles restent inchangées), si on les recopie ou si on refuse de se moveEntries.</br>
   * Par défaut, {@link #noCheck}
   * </p>
   */
  public static enum MoveEntriesCheck {
    /**
     * The rule chosen here is copied into every ValueList built from a null, a List or a default
     * capacity.
     */
    assertCheck, deny, noCheck, copy;
  }
  
  /**
   * Defaults to assertCheck. It must be set before values are created, because lists built earlier
   * keep their own setting.
   */
  protected MoveEntriesCheck fMoveEntriesCheck = MoveEntriesCheck.assertCheck;
  
  public StructList(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  public StructList(int pCoreStructId, String pName) {
    super(pCoreStructId, -6, pName);
  }
  
  /**
   * pFixedLength is ignored. The length is always -6, as in the other constructors.
   */
  public StructList(ExtendedStructId pId, int pFixedLength, String pName) {
    super(pId, -6, pName);
  }
  
  /**
   *<pre>
   * Définit si on vérifie que les entries sont nulls ou si on les déclare null, si on les détruit ou si on les copie.
   * Par défaut {@link MoveEntriesCheck.assertCheck}
   * Pour les {@link StructIterable} optimisés, définit si on vérifie que les entries sont nulls avant de les déclarer comme null (dans ce cas elles restent inchangées), si on les recopie ou si on refuse le move.
   * Par défaut, {@link MoveEntriesCheck.noCheck}
   *</pre>
   */
  public MoveEntriesCheck getMoveEntriesCheck() {
    return fMoveEntriesCheck;
  }
  
  public StructList setMoveEntriesCheck(MoveEntriesCheck pMoveEntriesCheck) {
    fMoveEntriesCheck = pMoveEntriesCheck;
    return this;
  }
  
  @Override
  /**
   * Le résultat du toValue est un nouveau {@link ValueList}.
   * Si pPojo est une liste, ses entries sont copiées (mais les entries ne sont pas copiées pour autant, ce sont les mêmes références).
   * Si pPojo est un {@link ValueList} de ce même struct, on copie ce {@link ValueList} (appel de la méthode copy du {@link ValueList}).
   */
  public ValueList<?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // An empty list still receives the struct's move-entries rule.
    if(pPojo==null) return new ValueList<>(this, pOwner).setMoveEntriesCheck(fMoveEntriesCheck);
    else if((pPojo instanceof ValueList) && ((ValueList<?>)pPojo).getStruct()==this) return (ValueList<?>) ((ValueList)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    else if(pPojo instanceof List) return new ValueList<>(this, (List)pPojo, pOwner).setMoveEntriesCheck(fMoveEntriesCheck);
    else throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueList<?> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueList<>(this, pDefaultCapacity, pOwner).setMoveEntriesCheck(fMoveEntriesCheck);
  }
  
  @Override
  public ValueList<?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Values read from storage also receive the struct's move-entries rule.
    return new ValueList<>(this, pReader, pReader.getPosition(), pLen, pOwner).setMoveEntriesCheck(fMoveEntriesCheck);
  }
  
}
