/*
 * Turns a null, an existing ValueDictionary or any Map into a ValueDictionary tied to the given
 * owner, and builds one from serialized data through a StructReader. toValue chooses the branch by
 * the input's runtime type.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Map;

public class StructDictionary extends StructAbstract<ValueDictionary> {
  
  public StructDictionary(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  @Override
  public ValueDictionary toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null input gives an empty dictionary for the owner, never null.
    if (pPojo == null) {
      return new ValueDictionary(pOwner);
    }
    // An existing value is copied for the new owner rather than shared, and this test runs before
    // the broader Map test.
    if (pPojo instanceof ValueDictionary) {
      return (ValueDictionary) ((ValueDictionary) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    }
    if (pPojo instanceof Map) {
      return new ValueDictionary((Map) pPojo, pOwner);
    }
    // Any other type, for example a List, fails here.
    throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueDictionary readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The value's data starts at the reader's current position and spans pLen.
    return new ValueDictionary(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
