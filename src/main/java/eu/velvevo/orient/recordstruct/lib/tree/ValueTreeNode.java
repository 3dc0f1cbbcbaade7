package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tree.impl.RSTree;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;

import java.util.Comparator;

/**
 * Mono-attached new values used as nodes in btrees
 * @param <T> The Type of the T Value must be of that T class. Hence we must match to the subclasses of this generic class. For obscure Generics encoding reasons (?),<br>
 *        when the super class of a T value is a generic class (as in this case : ValueTreeNode&lt;T, K,V&gt;) we need to express as T the subclass that extends this
 *        super class ValueTreeNode&lt;T, K,V&gt; as this : &lt;T extends ValueTreeNode&lt;T, ?,?&gt;&gt; <br>
 * @param <K> Generic for the Key type
 * @param <V> Generic for the Value type
 * 
 * @see ValueTree
 * @see ValueTreeSlotKV
 * @see ValueTreeRake
 */
public abstract class ValueTreeNode<T, K, V> extends ValueUpdatableAbstract<T> implements ITreeNodeProvider<K, V> {

  /**
   * Sorted keys of this node; a rake holds one sub-node per key, a slot one value per key, always
   * at the same offset.
   */
  protected IValueList<K> fKeys;
  protected ValueTree<K, V> fTree;

  /**
   * Constructor for a node created in a tree: the owner record is registered as dirty at once so
   * the tree writes it out.
   */
  public ValueTreeNode(ValueTree<K, V> pTree, IValueOwnerAware pOwner) {
    super(pOwner);
    fTree = pTree;
    fTree.addNodeDirty(getOwnerRecord());
  }

  /**
   * Constructor used when reading a stored node: no tree is known yet, so initNode must be called
   * before any tree-dependent method.
   */
  @SuppressWarnings("unchecked")
  public ValueTreeNode(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }

  /**
   * Binds a loaded node to its tree and makes the tree the value owner of its record, so changes
   * reach the tree's dirty tracking.
   */
  public void initNode(ValueTree<K, V> pTree) {
    fTree = pTree;
    // With concurrent read access the record is unpinned here.
    if (fTree.fConcurrReadAccesAware) {
      getOwnerRecord().unpin();
    }
    ((ISubRecordStruct) getOwnerRecord()).setValueOwner(pTree);
  }

  @Override
  public int getSize() {
    // Both branches return the same size; the lock is taken only when the tree allows concurrent
    // readers and the key list does not handle them itself.
    if (fTree.fConcurrReadAccesAware && !fKeys.isConcurrentReadAccessAware()) {
      // Because of thread safety we must synchronize the keys when reading if they are not concurrent access aware
      // synchronized is not even nescessary for read sizing, but we do it because of volatile
      synchronized (fKeys) {
        return fKeys.size();
      }
    } else {
      return fKeys.size();
    }
  }

  @Override
  public K getKey(int pOffset) {
    // Valid offsets run from 0 to getSize() - 1; the assert applies only when assertions are
    // enabled.
    assert pOffset >= 0 && pOffset < getSize() : "Out of bounds: " + pOffset + "/" + getSize();
    if (fTree.fConcurrReadAccesAware && !fKeys.isConcurrentReadAccessAware()) {
      // Because of thread safety we must synchronize the keys when reading if they are not concurrent access aware
      synchronized (fKeys) {
        return fKeys.get(pOffset);
      }
    } else {
      return fKeys.get(pOffset);
    }
  }

  @Override
  public void deleteNode() {
    // The record is queued for deletion before the keys are cleared, so the tree still knows this
    // node's record once it is empty.
    fTree.addNodeToDelete(getOwnerRecord());
    fKeys.clear();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET> RET setDirty() {
    // Only the first change since the last persist notifies the owner and the tree; later calls do
    // nothing until onPersist resets fDirty.
    if (!fDirty) {
      fDirty = true;
      if (fOwner != null) {
        fOwner.setDirty();
      }
      // fTree is null until initNode has run on a node read from storage, so the tree is not told
      // in that case.
      if (fTree != null) {
        fTree.addNodeDirty(getOwnerRecord());
      }
    }
    return (RET) this;
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new ScException("not implemented");
  }

  public IValueList<K> xGetKeys() {
    return this.fKeys;
  }

  /**
   * Checks that keys are non-null and strictly increasing, that the first key equals pFirstKey and
   * the last is below pNextKey. A null bound skips its check. Problems go to pResults.
   */
  public void checkTreeIntegrity(K pFirstKey, K pNextKey, StringBuilder pResults) {
    int vSize = fKeys.size();
    // An empty node is reported only when the parent gave bounds; with no bounds, as for an empty
    // root, it is accepted.
    if (vSize == 0) {
      if (pFirstKey != null || pNextKey != null) {
        pResults.append("Empty TreeNode " + this.getOwnerRecord() + " between keys " + pFirstKey + " and " + pNextKey + "\n");
      }
      return;
    }

    Comparator<K> vComp = (Comparator<K>) fTree.fStruct.getTreeConfig().getKeyComparator();
    if (vComp == null) {
      // The default comparator is used when the tree config gives none.
      vComp = RSTree.DEFAULT_COMPARARTOR;
    }

    K vKey = getKey(0);
    if (vKey == null) {
      pResults.append("Null key in TreeNode " + this.getOwnerRecord() + " at offset 0 : parent context first key =" + pFirstKey + " - parent context next key =" + pNextKey + "\n");
      // Checking stops at the first null key, as later comparisons would need a non-null key.
      return;
    }

    if (pFirstKey != null && vComp.compare(vKey, pFirstKey) != 0) {
      pResults.append("Wrong first key in TreeNode " + this.getOwnerRecord() + ": parent context first key =" + pFirstKey + " - this first key =" + vKey + "\n");
    }

    for (int i = 1; i < vSize; i++) {
      K vNextKey = getKey(i);

      if (vNextKey == null) {
        pResults.append("Null key in TreeNode " + this.getOwnerRecord() + " at offset " + i + " : parent context first key =" + pFirstKey + " - parent context next key =" + pNextKey + "\n");
        return;
      }

      // Equal neighbours are also reported: keys must be strictly increasing, e.g. 3,3 fails as
      // 3,5 does not.
      if (vComp.compare(vKey, vNextKey) >= 0) {
        pResults.append("Wrong ordered keys in TreeNode " + this.getOwnerRecord() + ": " + (i - 1) + " =" + vKey + " - " + i + " =" + vNextKey + "\n");
      }

      vKey = vNextKey;
    }

    // The last key must be strictly below the next key of the parent, which belongs to the next
    // sibling.
    if (pNextKey != null && vComp.compare(vKey, pNextKey) >= 0) {
      pResults.append("Wrong last key in TreeNode " + this.getOwnerRecord() + ": parent context next key =" + pNextKey + " - this last key =" + vKey + "\n");
    }
  }

}
