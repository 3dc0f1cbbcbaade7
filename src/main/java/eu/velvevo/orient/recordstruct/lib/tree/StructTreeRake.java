/*
 * Struct for rake node records, which can only be read back from storage, because toValue rejects
 * every input.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructTreeRake extends StructAbstract<ValueTreeRake<?, ?>> {

  public StructTreeRake(int pCoreStructId) {
    super(pCoreStructId, -6, null);
  }

  @Override
  public ValueTreeRake<?, ?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Rakes are created by the tree itself, for example in ValueTree.createRakeAsRoot, and are
    // never converted from a plain object.
    throw new ConversionException(this, pPojo);
  }



  @Override
  public ValueTreeRake<?, ?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueTreeRake<>(pReader, pOwner);
  }

}
