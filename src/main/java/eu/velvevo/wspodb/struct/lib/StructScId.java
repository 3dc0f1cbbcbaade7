/*
 * Builds ValueScId values from null, a String or serialized bytes, and attaches the structure to
 * the index named ScIdIndex.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructIndexableAbstract;

public class StructScId extends StructIndexableAbstract<ValueScId> {
  public StructScId(ExtendedStructId pExtendedId) {
    super(pExtendedId, -6, null);
    setIndex("ScIdIndex");
  }

  @Override
  public ValueScId toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null builds a value from the owner alone and a String is passed in as the id text; any other
    // type throws ConversionException.
    if(pPojo == null) {
      return new ValueScId(pOwner);
    } else if(pPojo instanceof String) {
      return new ValueScId((String) pPojo, pOwner);
    }
    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueScId readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueScId(pOwner, pReader, pLen);
  }

  /**
   * Reports a value as new for the index exactly when its isDirty returns true, and by no other
   * state.
   */
  @Override
  protected boolean isNewValue(ValueScId pValue) {
    return pValue.isDirty();
  }
}
