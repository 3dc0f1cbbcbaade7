/*
 * Turns objects into ValueBigableDictionary values, either by converting a Java object in toValue
 * or by decoding bytes in readValue. Both paths build the value against this struct and the given
 * owner. getStructInline fixes the inline struct to the shared TypesBase.DICTIONARY constant
 * rather than a per-instance setting.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructBigableCollectionAbstract;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.Map;

public class StructBigableDictionary extends StructBigableCollectionAbstract<ValueBigableDictionary> {

  // **************************************************************
  // Pour comprendre cette classe, il faut comprendre :
  // * IStruct, ValueStruct, ValueAbstract, IStructBigable, StructBigableCollection, ValueBigableCollection, ValueList, StructList
  // **************************************************************

  /**
   * @param pCoreStructId
   */
  public StructBigableDictionary(int pCoreStructId) {
    // With only a core id, no name is given, so the base receives null for it.
    super(pCoreStructId, null);

  }

  /**
   * @param pExtendedId
   * @param pName
   */
  public StructBigableDictionary(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableDictionary(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    // Both thresholds go to the base constructor unchanged; this class neither checks nor stores
    // them.
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableDictionary toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The cast makes the call pick the constructor overload that takes a Map, so a null input
      // gives a value built from no map instead of failing.
      return new ValueBigableDictionary(this, (Map<?, ?>) null, pOwner);
    }

    // This is tested before the Map case, so an existing dictionary value is duplicated under the
    // new owner instead of being wrapped again, and the source keeps its own owner.
    if (pPojo instanceof ValueBigableDictionary)
      return (ValueBigableDictionary) ((ValueBigableDictionary) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof Map<?, ?>) {
      return new ValueBigableDictionary(this, (Map<?, ?>) pPojo, pOwner);
    }

    // Any other input, for example a List or a String, is rejected.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableDictionary readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // pLen is passed on unchanged; the value constructor does all decoding from the reader.
    return new ValueBigableDictionary(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.DICTIONARY;
  }
}
