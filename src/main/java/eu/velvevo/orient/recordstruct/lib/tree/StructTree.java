/*
 * Describes the persisted tree value type and carries the tree storage config that every ValueTree
 * of this struct reads through getTreeStorageConfig. Values come from three paths: an empty tree
 * when there is no input, a copy of an existing ValueTree, or a ValueTree read back from
 * serialized form.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

public class StructTree extends StructAbstract<ValueTree<?, ?>> {
  /**
   * Stays null until setTreeConfig is called, and ValueTree reads it for almost every operation,
   * so it must be set before values are built or read.
   */
  protected ITreeStorageConfig fTreeConfig;

    public StructTree(ExtendedStructId pExtendedId, String pName) {
      // The fixed length matches what ValueTree.writeValue emits: one RID followed by one integer
      // size.
      super(pExtendedId, ValueTree.FIXED_SER_LENGTH, pName);
    }

    public StructTree(int pCoreId, String pName) {
      super(pCoreId, ValueTree.FIXED_SER_LENGTH, pName);
    }
    
    public ITreeStorageConfig getTreeConfig() {
      return fTreeConfig;
    }

    @SuppressWarnings("unchecked")
    public <RET extends StructTree> RET setTreeConfig(ITreeStorageConfig pTreeConfig) {
      fTreeConfig = pTreeConfig;
      return (RET) this;
    }



    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public ValueTree<?, ?> toValue(Object pPojo, IValueOwnerAware pOwner) {
      // A null input gives a new empty tree whose root RID is not valid yet.
      if (pPojo == null) {
        return new ValueTree<>(this, pOwner);
      } else if (pPojo instanceof ValueTree) {
        return (ValueTree<?, ?>) ((ValueTree) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
      } else
        throw new ConversionException(this, pPojo);
    }



    @Override
    public ValueTree<?, ?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
      return new ValueTree<>(this, pReader, pOwner);
    }
}
