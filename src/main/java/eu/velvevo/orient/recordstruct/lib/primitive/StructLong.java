/*
 * Converts Long objects to long values. It uses ValueLongCustom whenever an index name is set and
 * a plain ValueLong otherwise. The same choice applies when reading from a stream, and isNewValue
 * relies on it.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructLong extends StructIndexableAbstract<ValueLong>{
  public StructLong(int pCoreStructId) {
    super(pCoreStructId, 8, null);
    addBindingClass(Long.class);
    addBindingClass(long.class);
  }

  public StructLong(ExtendedStructId pExtendedId) {
    super(pExtendedId, 8, null);
  }

  /**
   * This is the only constructor here that passes a name through to the indexable base.
   */
  public StructLong(ExtendedStructId pExtendedId,String pName) {
    super(pExtendedId, 8, pName);
  }

  @Override
  public ValueLong toValue(Object pPojo,IValueOwnerAware pOwner) {
    // A null input becomes 0L, in whichever value type useCustomValue selects.
    if(pPojo == null) return useCustomValue() ? new ValueLongCustom(this,0L) : new ValueLong(0L);
    if(pPojo instanceof ValueLong) {
      // A value is reused only if it already reports this struct. Otherwise its number is wrapped
      // again, so the result follows this struct's custom or plain choice.
      if(((ValueLong)pPojo).getStruct() == this) return (ValueLong)pPojo;
      return useCustomValue() ? new ValueLongCustom(this,((ValueLong)pPojo).getPojo()) : new ValueLong(((ValueLong)pPojo).getPojo());
    } else if(pPojo.getClass() == Long.class) {
      return useCustomValue() ? new ValueLongCustom(this,(Long)pPojo) : new ValueLong((Long)pPojo);
    } else throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueLong readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    return useCustomValue() ? new ValueLongCustom(this,pReader) : new ValueLong(pReader);
  }

  protected boolean useCustomValue() {
    return fIndexName != null;
  }

  @Override
  protected boolean isNewValue(ValueLong pValue) {
    // Plain ValueLong values always count as new. Custom values report their own state through
    // isNew.
    return pValue instanceof ValueLongCustom ? ((ValueLongCustom)pValue).isNew() : true;
  }
}
