/*
 * Converts Byte objects to ValueByte values and reads a single byte from the stream. The boxed and
 * primitive byte types are both registered as bindings.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructByte extends StructAbstract<ValueByte>{

  public StructByte(int pCoreStructId) {
    super(pCoreStructId,1,null);
    addBindingClass(Byte.class);
    addBindingClass(byte.class);
  }


  @Override
  public ValueByte toValue(Object pPojo,IValueOwnerAware pOwner) {
    // A null input gives a ValueByte built with no argument. Other types than ValueByte or Byte
    // fail with ConversionException.
    if(pPojo == null) return new ValueByte();
    if(pPojo instanceof ValueByte) return (ValueByte)pPojo;
    if(pPojo instanceof Byte) return new ValueByte((Byte)pPojo);
    throw new ConversionException(this, pPojo);
  }


  @Override
  public ValueByte readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    return new ValueByte(Byte.valueOf(pReader.getAsByte()));
  }
}
