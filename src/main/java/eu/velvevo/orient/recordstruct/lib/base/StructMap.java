/*
 * Turns a null, an existing ValueMap or any Map into a ValueMap tied to the given owner, and
 * builds one from serialized data through a StructReader.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

public class StructMap extends StructAbstract<ValueMap> {
  
  public StructMap(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  @Override
  public ValueMap toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The cast picks the Map constructor overload, so a null Map reaches ValueMap instead of the
      // call being ambiguous.
      return new ValueMap((Map) null, pOwner);
    }
    if (pPojo instanceof ValueMap) {
      // An existing value is copied for the new owner rather than shared.
      return (ValueMap) ((ValueMap) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    }
    if (pPojo instanceof Map) {
      return new ValueMap((Map) pPojo, pOwner);
    }
    // Any input that is not a Map, such as a Set, fails here.
    throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueMap readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The value's data starts at the reader's current position and spans pLen.
    return new ValueMap(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
