/*
 * Maps String[] objects to ValueArrayString values and reads those values from a stream. Only the
 * core-id constructor registers String[] as a binding class.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructArrayString extends StructAbstract<ValueArrayString>{

  public StructArrayString(int pCoreStructId) {
    super(pCoreStructId, -6, null);
    addBindingClass(String[].class);
  }

  protected StructArrayString(ExtendedStructId pExtendedId) {
    super(pExtendedId, -6, null);
  }

  @Override
  public ValueArrayString toValue(Object pPojo,IValueOwnerAware pOwner) {
    // A null becomes a value holding an empty array, because ValueArrayString replaces null with
    // EMPTY_ARRAY.
    if(pPojo == null) return new ValueArrayString((String[])null);
    if(pPojo instanceof String[]) return new ValueArrayString((String[])pPojo);
    // An existing ValueArrayString is returned as it is. Any other type fails with
    // ConversionException.
    if(pPojo instanceof ValueArrayString) return (ValueArrayString)pPojo;
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueArrayString readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    // Passes the reader, its current position and pLen to the value rather than decoding the
    // strings here.
    return new ValueArrayString(pReader, pLen);
  }

}
