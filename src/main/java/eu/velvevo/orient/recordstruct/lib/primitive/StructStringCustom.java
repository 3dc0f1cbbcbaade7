/*
 * Converts objects to ValueStringCustom values tied to this named, indexable struct. It reads
 * short strings at once and long ones lazily, using the threshold from StructString.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructStringCustom extends StructIndexableAbstract<ValueStringCustom>{
  public StructStringCustom(ExtendedStructId pExtendedId,String pStructName) {
    super(pExtendedId, -6, pStructName);
  }

  @Override
  public ValueStringCustom toValue(Object pPojo,IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueStringCustom(this,(String)null);
    if(pPojo instanceof ValueStringCustom) {
      // A value is reused only if it reports this struct. Otherwise its text is wrapped again with
      // this struct.
      if(((ValueStringCustom)pPojo).getStruct()==this) return (ValueStringCustom)pPojo;
      else return new ValueStringCustom(this,((ValueStringCustom)pPojo).getPojo());
    }
    // Any other non-null object is stored as its toString text.
    return new ValueStringCustom(this,pPojo.toString());
  }

  @Override
  public ValueStringCustom readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    // Reads lazily when pLen is above StructString.sThresholdLengthForLazyRead. For example, 13 is
    // read lazily and 12 at once.
    return pLen > StructString.sThresholdLengthForLazyRead ? new ValueStringCustomLazy(this, pReader, pReader.getPosition(), pLen) : new ValueStringCustom(this, pReader.readString(pLen),true);
  }

  @Override
  protected boolean isNewValue(ValueStringCustom pValue) {
    // Newness is decided by the value itself.
    return pValue.isNew();
  }
}
