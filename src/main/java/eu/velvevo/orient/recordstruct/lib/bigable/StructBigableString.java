package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructBigableString extends StructAbstract<ValueBigableString> {

  /**
   * Default blob threshold, read when the single-argument constructor runs; changing it later
   * leaves existing structs unchanged.
   */
  public static int sDefaultThresholdForBlob = 2048;

  protected int fThresholdForBlob;

  public StructBigableString(int pCoreStructId) {
    this(pCoreStructId, sDefaultThresholdForBlob);
  }

  public StructBigableString(int pCoreStructId, int pThresholdForBlob) {
    // Unlike the bigable collections, this struct passes fixed arguments to StructAbstract rather
    // than taking thresholds from the caller.
    super(pCoreStructId, -6, null);
    fThresholdForBlob = pThresholdForBlob;
  }

  /**
   * Transforme un pojo en {@link ValueBigableString}.
   * <p>Si l'objet fourni est déjà du type value attendu, il n'est pas réattaché directement au nouveau owner :
   * on en fait une copie, pour éviter les fuites.
   *
   * @param pPojo ValueBigableString ou objet converti par toString()
   * @param pOwner  Le nouveau owner
   */
  @Override
  public ValueBigableString toValue(Object pPojo, IValueOwnerAware pOwner) {
  	// A null pojo gives a value wrapping a null string, not a null result.
  	if (pPojo == null) {
      return new ValueBigableString((String)null, pOwner);
  	} else if (pPojo instanceof ValueBigableString) {
      return (ValueBigableString) ((ValueBigableString)pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    } else {
      // Any object other than a ValueBigableString is stored through its toString(), so the
      // conversion never fails on type.
      return new ValueBigableString(pPojo.toString(), pOwner);
    }
  }

  @Override
  public ValueBigableString readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableString(pOwner, pReader, pLen);
  }

  /**
   * @return le seuil à partir duquel un record basique est changé en orientBlob.
   */
  public int getThresholdForBlob() {
    return fThresholdForBlob;
  }
}
