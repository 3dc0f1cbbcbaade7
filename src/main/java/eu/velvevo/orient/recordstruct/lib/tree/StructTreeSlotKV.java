/*
 * Struct for key/value slot node records, which can only be read back from storage, because
 * toValue rejects every input.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructTreeSlotKV extends StructAbstract<ValueTreeSlotKV<?, ?>> {

  public StructTreeSlotKV(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }



  @Override
  public ValueTreeSlotKV<?, ?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Slots are created by the tree itself, for example in ValueTree.createSlotAsRoot, and are
    // never converted from a plain object.
    throw new ConversionException(this, pPojo);
  }



  @Override
  public ValueTreeSlotKV<?, ?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueTreeSlotKV<>(pReader, pOwner);
  }

}
