/*
 * Creates ValueBigableSortedMap values, whose inline form uses TypesBase.SORTED_MAP, from Java
 * objects in toValue or from encoded bytes in readValue. toValue duplicates an existing sorted-map
 * value, wraps null or a java.util.Map, and throws for other input. Each value is linked to this
 * struct and the given owner.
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

public class StructBigableSortedMap extends StructBigableCollectionAbstract<ValueBigableSortedMap> {

  /**
   * Construction d'une map triée.
   *
   * @param pCoreStructId
   */
  public StructBigableSortedMap(int pCoreStructId) {
    // The core-id form gives the base a null name.
    super(pCoreStructId, null);
  }

  /**
   * Construction d'une map triée.
   *
   * @param pExtendedId
   * @param pName
   */
  public StructBigableSortedMap(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * Construction d'une map triée.
   *
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableSortedMap(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableSortedMap toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // Casting null to Map selects the constructor overload, so null gives an empty-source sorted
      // map rather than an error.
      return new ValueBigableSortedMap(this, (Map<?, ?>) null, pOwner);
    }

    // This is checked ahead of the Map case, so an existing sorted-map value is duplicated for
    // pOwner rather than wrapped.
    if (pPojo instanceof ValueBigableSortedMap)
      return (ValueBigableSortedMap) ((ValueBigableSortedMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof Map<?, ?>) {
      return new ValueBigableSortedMap(this, (Map<?, ?>) pPojo, pOwner);
    }

    // Any other input type cannot be converted.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableSortedMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableSortedMap(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.SORTED_MAP;
  }
}
