/*
 * Turns a null, an existing ValueSet or any Set into a ValueSet tied to the given owner, and
 * builds one from serialized data through a StructReader.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Set;

public class StructSet extends StructAbstract<ValueSet> {
  
  public StructSet(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }
  
  @Override
  public ValueSet toValue(Object pPojo, IValueOwnerAware pOwner) {
    if (pPojo == null) {
      // The cast picks the Set constructor overload, so a null Set reaches ValueSet instead of the
      // call being ambiguous.
      return new ValueSet((Set) null, pOwner);
    }
    if (pPojo instanceof ValueSet) {
      // An existing value is copied for the new owner rather than shared.
      return (ValueSet) ((ValueSet) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    }
    if (pPojo instanceof Set) {
      return new ValueSet((Set) pPojo, pOwner);
    }
    // Any input that is not a Set, such as a List or Map, fails here.
    throw new ConversionException(this, pPojo);
  }
  
  @Override
  public ValueSet readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The value's data starts at the reader's current position and spans pLen.
    return new ValueSet(pReader, pReader.getPosition(), pLen, pOwner);
  }
}
