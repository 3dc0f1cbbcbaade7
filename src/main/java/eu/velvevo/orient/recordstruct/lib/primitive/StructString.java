/*
 * Converts objects to string values and reads strings from a stream. Short strings are decoded at
 * once and long ones lazily.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructString extends StructAbstract<ValueString>{

  /**
   * Strings whose pLen is above this value are read lazily. StructStringCustom shares this value,
   * and changing it affects both structs.
   */
  public static int sThresholdLengthForLazyRead = 12;

  public StructString(int pCoreStructId) {
    super(pCoreStructId, -6, null);
    addBindingClass(String.class);
    addBindingSuperClass(Object.class);
  }

  protected StructString(ExtendedStructId pExtendedId) {
    super(pExtendedId, -6, null);
  }

  @Override
  public ValueString toValue(Object pPojo,IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueString((String)null);
    if(pPojo instanceof ValueString) {
      // A value is reused only if it reports this struct. Otherwise its text is wrapped again.
      if(((ValueString)pPojo).getStruct()==this) return (ValueString)pPojo;
      else return new ValueString(((ValueString)pPojo).getPojo());
    }
    // Any other non-null object is stored as its toString text. For example, the Integer 42
    // becomes "42".
    return new ValueString(pPojo.toString());
  }

  @Override
  public ValueString readValue(StructReader pReader,int pLen,IValueOwnerAware pOwner) {
    // For example, pLen 12 decodes at once, while pLen 13 creates a ValueStringLazy that keeps the
    // reader and its current position.
    return pLen > sThresholdLengthForLazyRead ? new ValueStringLazy(pReader, pReader.getPosition(), pLen) : new ValueString(pReader.readString(pLen));
  }
}
