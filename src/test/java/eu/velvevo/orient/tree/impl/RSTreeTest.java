/*
 * Runs RSTree's entry-set iterator over a tree whose only node is MemSlotProvider. That class is
 * both the tree provider and its single slot: loadRoot and createSlotAsRoot return itself, and its
 * entries live in two parallel lists. treeOf fills a tree with each key mapped to its upper-case
 * form. The tests check that next() works without hasNext() and that extra hasNext() calls do not
 * move the cursor.
 */
package eu.velvevo.orient.tree.impl;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class RSTreeTest {

  /** A tree of one in-memory slot, large enough that no rake is ever needed. */
  static class MemSlotProvider implements ITreeProvider<String, String>, ITreeSlotProvider<String, String> {
    /**
     * fKeys and fValues are parallel lists: index i of one pairs with index i of the other, and
     * insert, remove, replace and deleteNode always change both at the same index.
     */
    final List<String> fKeys = new ArrayList<>();
    final List<String> fValues = new ArrayList<>();
    /**
     * setSizeByDelta applies a delta only once setSize has stored a non-negative size, so deltas
     * received before that leave the size unknown.
     */
    int fTreeSize = SIZE_UNKNOWN;

    @Override public void setConcurrReadAccess(boolean pConcurrReadAccess) {}
    /**
     * Returning itself makes the provider the tree's root node, so every entry goes into these two
     * lists.
     */
    @Override public ITreeNodeProvider<String, String> loadRoot() { return this; }
    @Override public void setSizeByDelta(int pSizeDelta) { if (fTreeSize >= 0) fTreeSize += pSizeDelta; }
    @Override public void setSize(int pSize) { fTreeSize = pSize; }
    /**
     * Replacing the root or growing into a rake throws, so any test that needed more than this one
     * slot would fail at once.
     */
    @Override public void setRoot(ITreeNodeProvider<String, String> pRoot) { throw new UnsupportedOperationException(); }
    @Override public ITreeRakeProvider<String, String> createRakeAsRoot(ITreeNodeProvider<String, String> pFirstNode) { throw new UnsupportedOperationException(); }
    @Override public ITreeSlotProvider<String, String> createSlotAsRoot() { return this; }
    @Override public boolean isTreeDirty() { return false; }
    @Override public int getDefaultRakeCapacity() { return 100; }
    /**
     * With a capacity of 100 and at most three keys in these tests, the slot never fills.
     */
    @Override public int getDefaultSlotCapacity() { return 100; }
    @Override public ITreeProvider<String, String> reloadTreeProvider() { return this; }

    @Override public boolean isRake() { return false; }
    @Override public int getSize() { return fKeys.size(); }
    @Override public String getKey(int pIndex) { return fKeys.get(pIndex); }
    /**
     * Fill rate is size over capacity, for example 3 keys give 3 / 100 = 0.03.
     */
    @Override public float getFillRate() { return fKeys.size() / 100f; }
    @Override public void remove(int pIndex) { fKeys.remove(pIndex); fValues.remove(pIndex); }
    /**
     * The adopt methods never move entries: they report false or 0, which holds because there is
     * no second node to adopt from.
     */
    @Override public boolean adoptAllEntriesFromLeft(ITreeNodeProvider<String, String> pLeft) { return false; }
    @Override public boolean adoptAllEntriesFromRight(ITreeNodeProvider<String, String> pRight) { return false; }
    @Override public int adoptEntriesFromLeft(ITreeNodeProvider<String, String> pLeftNodeProvider, float pFillRate) { return 0; }
    @Override public int adoptEntriesFromRight(ITreeNodeProvider<String, String> pRightNodeProvider, float pFillRate) { return 0; }
    @Override public void deleteNode() { fKeys.clear(); fValues.clear(); }
    @Override public boolean isDirty() { return false; }
    @Override public String getValue(int pIndex) { return fValues.get(pIndex); }
    /**
     * List.add at pIndex shifts the later entries right in both lists, so the tree decides the
     * sorted position and this node just stores entries there.
     */
    @Override public boolean insert(int pIndex, String pKey, String pValue) { fKeys.add(pIndex, pKey); fValues.add(pIndex, pValue); return true; }
    @Override public boolean replace(int pIndex, String pNewKey, String pNewValue) { fKeys.set(pIndex, pNewKey); fValues.set(pIndex, pNewValue); return true; }
  }

  private static RSTree<String, String> treeOf(String... pKeys) {
    // Each tree gets a fresh provider, so the tests share no entries.
    RSTree<String, String> vTree = new RSTree<>(new MemSlotProvider());
    for (String vKey : pKeys) vTree.put(vKey, vKey.toUpperCase());
    return vTree;
  }

  /** next() alone walks every entry in order, then throws NoSuchElementException. */
  @Test
  void nextWithoutHasNextReturnsEachEntry() {
    // next() is called with no hasNext() before it, so next() itself has to find the following
    // entry.
    Iterator<Map.Entry<String, String>> vIt = treeOf("a", "b", "c").entrySet().iterator();
    assertEquals("a", vIt.next().getKey());
    assertEquals("b", vIt.next().getKey());
    assertEquals("C", vIt.next().getValue());
    // After the three entries, a fourth next() must throw rather than return null.
    assertThrows(NoSuchElementException.class, vIt::next);
  }

  /** Calling hasNext() twice before next() skips no entry. */
  @Test
  void repeatedHasNextSkipsNothing() {
    Iterator<Map.Entry<String, String>> vIt = treeOf("a", "b").entrySet().iterator();
    List<String> vKeys = new ArrayList<>();
    while (vIt.hasNext() && vIt.hasNext()) vKeys.add(vIt.next().getKey());
    assertEquals(List.of("a", "b"), vKeys);
    // Once the entries run out, hasNext() stays false on further calls.
    assertFalse(vIt.hasNext());
  }
}
