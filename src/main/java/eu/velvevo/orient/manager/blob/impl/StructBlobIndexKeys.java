/*
 * Defines the record structure for ValueBlobIndexKeys, a list of blob index keys: it converts
 * plain objects into such values and creates empty or deserialized ones, each attached to the
 * given owner.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

public class StructBlobIndexKeys extends StructAbstract<ValueBlobIndexKeys> implements IStructList<ValueBlobIndexKeys> {

  public StructBlobIndexKeys(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  /**********************************************************************************************************************/
  /* toValue / newValue / readValue                                                                                     */
  /**********************************************************************************************************************/

  @Override
  public ValueBlobIndexKeys toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null gives an empty value and an existing ValueBlobIndexKeys is copied for duplication under
    // the new owner. A List is wrapped into a new value, and any other type raises
    // ConversionException.
    if (pPojo == null)
      return new ValueBlobIndexKeys(pOwner);
    if (pPojo instanceof ValueBlobIndexKeys)
      return (ValueBlobIndexKeys) ((ValueBlobIndexKeys) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);

    if (pPojo instanceof List<?>)
      return new ValueBlobIndexKeys((List<?>) pPojo, pOwner);

    throw new ConversionException(this, pPojo);
  }

  @Override
  public ValueBlobIndexKeys newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    // The capacity hint is passed to the value unchanged.
    return new ValueBlobIndexKeys(pDefaultCapacity, pOwner);
  }

  @Override
  public ValueBlobIndexKeys readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The value reads its own content from the reader, using pLen as the length of its encoded
    // data.
    return new ValueBlobIndexKeys(pReader, pLen, pOwner);
  }
}
