/*
 * Creates ValueBigableMap values from Java objects or encoded bytes, each bound to this struct and
 * an owner. toValue copies an existing map value, wraps a java.util.Map or null, and rejects
 * anything else; readValue decodes from a StructReader. The inline form is the shared
 * TypesBase.MAP struct.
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

/**
 * La structure d'une grande map de valeurs RS.
 */
public class StructBigableMap extends StructBigableCollectionAbstract<ValueBigableMap> {

  /**
   * @param pCoreStructId
   */
  public StructBigableMap(int pCoreStructId) {
    // The core-id constructor passes a null name to the base.
    super(pCoreStructId, null);
  }

  /**
   * @param pExtendedId
   * @param pName
   */
  public StructBigableMap(ExtendedStructId pExtendedId, String pName) {
    super(pExtendedId, pName);
  }

  /**
   * @param pExtendedId
   * @param pName
   * @param pThresholdInline2Record
   * @param pThresholdRecord2Inline
   */
  public StructBigableMap(ExtendedStructId pExtendedId, String pName, int pThresholdInline2Record, int pThresholdRecord2Inline) {
    super(pExtendedId, pName, pThresholdInline2Record, pThresholdRecord2Inline);
  }

  @Override
  public ValueBigableMap<IValue<?>, IValue<?>> toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The Map cast chooses the constructor overload, so null gives a map value with no source
      // entries.
      return new ValueBigableMap(this, (Map<?, ?>) null, pOwner);
    }

    // This test comes before the Map test so that an existing map value is duplicated under pOwner
    // rather than wrapped.
    if (pPojo instanceof ValueBigableMap<?, ?>)
      return (ValueBigableMap) ((ValueBigableMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof Map<?, ?>) {
      return new ValueBigableMap(this, (Map<?, ?>) pPojo, pOwner);
    }

    // Lists, scalars and other non-map inputs are refused.
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBigableMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueBigableMap(this, pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStructInline() {
    return TypesBase.MAP;
  }
}
