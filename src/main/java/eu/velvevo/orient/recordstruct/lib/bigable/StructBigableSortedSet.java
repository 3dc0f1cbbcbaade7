package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.SortedSet;

/**
 * Structure de type set, qui va automatiquement déplacer
 * l'index du stockage inline au stockage par enregistrement orient lorsqu'il dépasse
 * un certain seuil et réciproquement, si le nombre d'éléments du set devient réduit.
 */
public class StructBigableSortedSet extends StructBigableCollectionAbstract<ValueBigableSortedSet<IValue<?>>> {

  /**
   * The caller supplies the inline-to-record thresholds; the other constructor leaves them to the
   * parent's defaults.
   */
  public StructBigableSortedSet(int pCoreStructId, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    super(pCoreStructId, null, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  public StructBigableSortedSet(int pCoreStructId) {
    super(pCoreStructId, null);
  }

  /**
   * Transforme un pojo en {@link ValueBigableSortedSet}.
   * <p>Si l'objet fourni est déjà du type value attendu, il n'est pas réattaché directement au nouveau owner :
   * on en fait une copie, pour éviter les fuites.
   *
   * @param pPojo ValueBigableSortedSet ou SortedSet
   * @param pOwner  Le nouveau owner
   */
  @Override
  public ValueBigableSortedSet toValue(Object pPojo, IValueOwnerAware pOwner) {
  	// A null pojo gives an empty sorted set rather than null, so callers always get a value
  	// attached to pOwner.
  	if (pPojo == null) {
      return new ValueBigableSortedSet(this, (SortedSet)null, pOwner);
  	} else if (pPojo instanceof ValueBigableSortedSet) {
      // The copy keeps the source value bound to its current owner; only the duplicate goes to
      // pOwner.
      return (ValueBigableSortedSet) ((ValueBigableSortedSet)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else if (pPojo instanceof SortedSet) {
      return new ValueBigableSortedSet(this, (SortedSet)pPojo, pOwner);
    } else {
      // A plain Set or List is refused; only a SortedSet converts.
      throw new ConversionException(this, pPojo);
    }
  }

  @Override
  public ValueBigableSortedSet readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableSortedSet(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.SORTED_SET;
  }
}
