/*
 * Converts Integer objects to integer values. It uses ValueIntegerCustom whenever an index name is
 * set and a plain ValueInteger otherwise. The same choice applies when reading from a stream, and
 * isNewValue relies on it.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructInteger extends StructIndexableAbstract<ValueInteger>{
  public StructInteger(int pCoreStructId) {
    super(pCoreStructId, 4, null);
    addBindingClass(Integer.class);
    addBindingClass(int.class);
  }

  public StructInteger(ExtendedStructId pExtendedId) {
    super(pExtendedId, 4, null);
  }

  @Override
  public ValueInteger toValue(Object pPojo,IValueOwnerAware pOwner) {
    // A null input becomes the number 0, in whichever value type useCustomValue selects.
    if(pPojo == null) return useCustomValue() ? new ValueIntegerCustom(this,(Integer)0) : new ValueInteger((Integer)0);
    if(pPojo instanceof ValueInteger) {
      // A value is reused only if it already reports this struct. Otherwise its number is wrapped
      // again, so the result follows this struct's custom or plain choice.
      if(((ValueInteger)pPojo).getStruct() == this) return (ValueInteger)pPojo;
      return useCustomValue() ? new ValueIntegerCustom(this,((ValueInteger)pPojo).getPojo()) : new ValueInteger(((ValueInteger)pPojo).getPojo());
    } else if(pPojo.getClass() == Integer.class) {
      return useCustomValue() ? new ValueIntegerCustom(this,(Integer)pPojo) : new ValueInteger((Integer)pPojo);
    } else throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueInteger readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    return useCustomValue() ? new ValueIntegerCustom(this,pReader) : new ValueInteger(pReader);
  }

  protected boolean useCustomValue() {
    return fIndexName != null;
  }

  @Override
  protected boolean isNewValue(ValueInteger pValue) {
    // Plain ValueInteger values always count as new. Custom values report their own state through
    // isNew.
    return pValue instanceof ValueIntegerCustom ? ((ValueIntegerCustom)pValue).isNew() : true;
  }
}
