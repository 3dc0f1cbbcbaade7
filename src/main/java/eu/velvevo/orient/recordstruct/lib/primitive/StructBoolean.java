/*
 * Converts Boolean objects to ValueBoolean values and reads them back from a single byte in the
 * stream.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructBoolean extends StructAbstract<ValueBoolean>{

  public StructBoolean(int pCoreStructId) {
    super(pCoreStructId, 1, null);
    addBindingClass(Boolean.class);
    addBindingClass(boolean.class);
  }


  @Override
  public ValueBoolean toValue(Object pPojo,IValueOwnerAware pOwner) {
    // A null input becomes false, because a new ValueBoolean starts with fValue false.
    if(pPojo == null) return new ValueBoolean();
    if(pPojo instanceof ValueBoolean) return (ValueBoolean)pPojo;
    if(pPojo instanceof Boolean) return new ValueBoolean(((Boolean)pPojo).booleanValue());
    throw new ConversionException(this, pPojo);
  }


  @Override
  public ValueBoolean readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    // Any nonzero byte reads as true, which matches writeValue writing 1 or 0.
    return new ValueBoolean(pReader.getAsByte() != 0);
  }
}
