package eu.velvevo.orient.tree.impl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;
import eu.velvevo.orient.utils.collection.IModificationFlag;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * The tree itself. It maps keys to values.
 * It is assumed that either: 
 * 		- K extends Comparable<K> 
 * 		- the comparator is defined
 */
public class RSTree<K,V> extends AbstractMap<K,V> implements SortedMap<K,V>, IModificationFlag
{
  /**
   * Keys are cast to Comparable at each comparison, so a key type that is not Comparable fails
   * with ClassCastException on the first put or lookup, and a null first key throws
   * NullPointerException.
   */
  public static final Comparator DEFAULT_COMPARARTOR = new Comparator()
  {    
    @Override
    public int compare(Object pKey1, Object pKey2)
    {
      return ((Comparable) pKey1).compareTo(pKey2); 
    }
  };
  
  protected final Comparator<? super K> fComparator;
  
  protected ITreeProvider<K, V> fProvider;
  
  protected RSTreeNode<K, V> fRoot;
  
  protected EntrySet fEntrySet;
  
  /**
   * The number of times this tree has been modified. This field is used to make iterators
   * fail-fast (see ConcurrentModificationException).
   */
  protected MutableInt fModCount = new MutableInt();
  
  protected IBalancingLayout fBalancingLayout;
  
  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  protected static final boolean valEquals(Object pObject1, Object pObject2)
  {
    return (pObject1 == null ? pObject2 == null : pObject1.equals(pObject2));
  }
  
  /**
   * To iterate on all the entries using the entry set
   */
  protected abstract class IteratorBase<T> implements Iterator<T>
  {
    protected RSTreeSlot<K, V> fSlot;
    
    /**
     * Starts at -1 because hasNext() increments before testing, so the first call lands on offset
     * 0.
     */
    protected int fOffset = -1;
    
    protected int fExpectedModCount;
    
    /**
     * True once hasNext() has moved the cursor onto the entry that the next next() returns.
     */
    protected boolean fAdvanced;
    
    public IteratorBase()
    {
      this.fExpectedModCount = fModCount.intValue();
      this.fSlot = findFirstSlot();
    }
    
    @Override
    public boolean hasNext()
    {
      if(fSlot == null)
        return false;
      // hasNext() is what moves the cursor one entry forward, once per entry: next() calls it when
      // no hasNext() came first, and a repeated hasNext() does not move it again.
      if(fAdvanced)
        return true;
      fAdvanced = true;
      if(++fOffset < fSlot.getSize())
        return true;
      // When a slot is used up, empty slots are skipped and reading resumes at offset 0 of the
      // next non-empty one.
      fOffset = 0;
      do
      {
        fSlot = fSlot.findRightSlot();
        if(fSlot == null)
          return false;
      }
      while(fSlot.getSize() <= 0);
      return true;
    }
    
    protected void check()
    {
      if(!hasNext())
        throw new NoSuchElementException();
      fAdvanced = false;
      // Compares against the count taken when the iterator was built, so any put, remove, clear or
      // setProvider since then makes next() throw.
      if(fModCount.intValue() != fExpectedModCount)
        throw new ConcurrentModificationException();
    }
    
    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * The iterator is its own Map.Entry: every next() returns the same object and overwrites its key
   * and value, so callers must copy them before advancing.
   */
  protected class IteratorEntry extends IteratorBase<Map.Entry<K, V>> implements Map.Entry<K, V>
  {
    protected K fKey;
    
    protected V fValue;
    
    protected IteratorEntry()
    {
      super();
    }
    
    @Override
    public Map.Entry<K, V> next()
    {
      check();
      fKey = fSlot.getProvider().getKey(fOffset);
      fValue = fSlot.getProvider().getValue(fOffset);
      return this;
    }
    
    @Override
    public K getKey()
    {
      return fKey;
    }
    
    @Override
    public V getValue()
    {
      return fValue;
    }
    
    @Override
    public V setValue(V pValue)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public int hashCode()
    {
      return (fKey == null ? 0 : fKey.hashCode()) ^ (fValue == null ? 0 : fValue.hashCode());
    }
  }
  
  protected class EntrySet extends AbstractSet<Map.Entry<K, V>>
  {
    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
      return new IteratorEntry();
    }
    
    @Override
    public boolean contains(Object pOther)
    {
      if(!(pOther instanceof Map.Entry))
        return false;
      Map.Entry<K, V> vEntry = (Map.Entry<K, V>) pOther;
      V vVal = RSTree.this.get(vEntry.getKey());
      // A key mapped to null counts as absent here, even if the given entry's value is also null.
      return vVal != null && valEquals(vVal, vEntry.getValue());
    }
    
    @Override
    public boolean remove(Object pOther)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public int size()
    {
      return RSTree.this.size();
    }
    
    @Override
    public void clear()
    {
      RSTree.this.clear();
    }
  }
  
  public RSTree(ITreeProvider<K, V> pProvider)
  {
    this(pProvider, null, null);
  }
  
  public RSTree(Comparator<? super K> pComparator, IBalancingLayout pBalancingLayout)
  {
    this(null, pComparator, pBalancingLayout);
  }
  
  public RSTree(ITreeProvider<K, V> pProvider, Comparator<? super K> pComparator, IBalancingLayout pBalancingLayout)
  {
    // comparator() therefore never returns null; without a comparator the keys must be Comparable.
    this.fComparator = (pComparator != null ? pComparator : DEFAULT_COMPARARTOR);
    this.fBalancingLayout = (pBalancingLayout != null ? pBalancingLayout : IBalancingLayout.DEFAULT_BALANCED_RANDOM_INSERT);
    // With no provider, fProvider and fRoot stay null, and setProvider must be called before any
    // map operation.
    if(pProvider != null)
      setProvider(pProvider);
  }
  
  /**
   * Clears all non commited data and restart from scratch
   */
  public void setProvider(ITreeProvider<K, V> pProvider)
  {
    // Bumped first so that iterators opened on the previous provider fail instead of walking stale
    // slots.
    fModCount.fValue++;
    this.fProvider = pProvider;
    this.fProvider.setConcurrReadAccess(isThreadSafe());
    loadRoot();
  }
  
  /**
   * Clears all non commited data and restart from scratch: loads the same tree and clears all non commited information  
   */
  public void reloadTree()
  {
    this.setProvider(fProvider.reloadTreeProvider());
  }
  
  public IBalancingLayout getBalancingLayout()
  {
    return fBalancingLayout;
  }
  
  public boolean isThreadSafe()
  {
    return false;
  }
  
  public ITreeProvider<K, V> getProvider()
  {
    return fProvider;
  }
  
  @Override
  public int size()
  {
    // computes the size if needed
    int vSize = fProvider.getSize();
    // A negative provider size means "unknown": it is counted by walking every slot, then cached.
    if(vSize >= 0)
      return vSize;
    vSize = 0;
    
    // must be computed from the complete stucture
    for(RSTreeSlot<K, V> vSlot = findFirstSlot(); vSlot != null; vSlot = vSlot.findRightSlot())
    {
      vSize += vSlot.getSize();
    }
    fProvider.setSize(vSize);
    return vSize;
  }
  
  @Override
  public boolean isEmpty()
  {
    // A cached size of 0 or more answers directly; only an unknown size needs the scan for a
    // non-empty slot.
    int vSize = fProvider.getSize();
    if(vSize > 0)
      return false;
    if(vSize == 0)
      return true;
    
    RSTreeSlot<K, V> vSlot;
    for(vSlot = findFirstSlot(); vSlot != null && vSlot.getSize() == 0; vSlot = vSlot.findRightSlot())
    {
      // continue
    }
    // This map is empty if and only if there is not entry
    return (vSlot == null);
  }
  
  @Override
  public Set<Map.Entry<K, V>> entrySet()
  {
    EntrySet vResult = fEntrySet;
    // Subclasses may assign fEntrySet in their constructor, and that set is then returned instead
    // of a plain EntrySet.
    return (vResult != null ? vResult : (fEntrySet = new EntrySet()));
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public V get(Object pKey)
  {
    RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
    return (vSlot != null ? vSlot.get(pKey) : null);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean containsKey(Object pKey)
  {
    RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
    return (vSlot != null ? (vSlot.indexOf(pKey) >= 0) : false);
  }
  
  @Override
  public V put(K pKey, V pValue)
  {
    // The more difficult method : we will have to insert, or to replace
    try
    {
      // Counted before the search, so a put that fails or only replaces a value still invalidates
      // open iterators.
      fModCount.fValue++;
      
      // search
      RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
      
      // If the tree is empty, vSlot is null: use the first slot
      if(vSlot == null)
        vSlot = fRoot.findFirstSlot();
      
      // update/insert
      ITreeSlotProvider<K, V> vSlotProvider = vSlot.getProvider();
      
      // Now look for the real insert location since we have the correct slot in any case
      int vCurrentOffset = vSlot.indexOf(pKey);
      
      V vOldValue = (vCurrentOffset >= 0 ? vSlotProvider.getValue(vCurrentOffset) : null);
      
      // simple configuration
      boolean vResult;
      if(vCurrentOffset >= 0)
      {
        // replace  !!!
        vResult = vSlot.replace(vCurrentOffset, pKey, pValue);
      }
      else
      {
        // insert !!!
        vResult = vSlot.insert(-vCurrentOffset - 1, pKey, pValue);
      }

      if(!vResult)
      {
        // A false result means the slot had no room, and the balancing layout makes space and does
        // the put itself. It gets the raw offset, which is negative for an insert.
        fBalancingLayout.addSpaceAndPut(vSlot, vCurrentOffset, pKey, pValue);
      }
      
      // Only a new key changes the size; a replacement leaves it unchanged.
      if(vCurrentOffset < 0)
        fProvider.setSizeByDelta(+1);
      
      return vOldValue;
    }
    catch(RuntimeException e)
    {
      // Any runtime failure discards uncommitted changes by reloading from the provider. A failed
      // reload is only logged, so the caller still gets the original exception.
      try
      {
        reloadTree();
      }
      catch(Exception ee)
      {
        LogMgr.publishException("Reload tree after execption failed.", ee);
      }
      throw e;
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object pKey)
  {
    // The simplest remove: we just have to find the entry end remove it
    try
    {
      // Counted even when the key turns out to be absent.
      fModCount.fValue++;
      
      // search + check if not found (exact find)
      RSTreeSlot<K, V> vSlot = fRoot.findSlot(pKey);
      if(vSlot == null)
        // Not found !
        return null;
      
      int vOffset = vSlot.indexOf(pKey);
      if(vOffset < 0)
        // Not found !
        return null;
      
      // delete
      ITreeSlotProvider<K, V> vSlotProvider = vSlot.getProvider();
      V vOldValue = vSlotProvider.getValue(vOffset);
      vSlot.removeEntry(vOffset);
      
      fProvider.setSizeByDelta(-1);
      return vOldValue;
    }
    catch(RuntimeException e)
    {
      try
      {
        reloadTree();
      }
      catch(Exception ee)
      {
        LogMgr.publishException("Reload tree after execption failed.", ee);
      }
      throw e;
    }
  }
  
  @Override
  public void clear()
  {
    try
    {
      // A rake root is deleted as a whole branch and replaced with a fresh empty slot; a slot root
      // is just emptied.
      fModCount.fValue++;
      // If the root is a rake, the whole branch needs to disappear...
      if(fRoot.isRake())
      {
        // Mark for delete the branch
        fRoot.deleteNode();
        /// and set new root !
        setRootNode(fProvider.createSlotAsRoot());
      }
      else
      {
        // Just remove all entries of the root slot
        ((RSTreeSlot) fRoot).clearChildren();
      }
      fProvider.setSize(0);
    }
    catch(RuntimeException e)
    {
      try
      {
        reloadTree();
      }
      catch(Exception ee)
      {
        LogMgr.publishException("Reload tree after execption failed.", ee);
      }
      throw e;
    }
  }
  
  @Override
  public Comparator<? super K> comparator()
  {
    return fComparator;
  }
  
  @Override
  public K firstKey()
  {
    RSTreeSlot<K, V> vSlot;
    for(vSlot = findFirstSlot(); vSlot != null && vSlot.getSize() == 0; vSlot = vSlot.findRightSlot())
    {
      // continue
    }
    // An empty tree yields null here.
    return (vSlot != null ? vSlot.getKey(0) : null);
  }
  
  @Override
  public K lastKey()
  {
    RSTreeSlot<K, V> vSlot;
    for(vSlot = findLastSlot(); vSlot != null && vSlot.getSize() == 0; vSlot = vSlot.findLeftSlot())
    {
      // continue
    }
    return (vSlot != null ? vSlot.getKey(vSlot.getSize() - 1) : null);
  }
  
  @Override
  public SortedMap<K, V> subMap(K pFromKey, K pToKey)
  {
    throw new ScException("not implemented");
  }
  
  @Override
  public SortedMap<K, V> headMap(K pToKey)
  {
    throw new ScException("not implemented");
  }
  
  @Override
  public SortedMap<K, V> tailMap(K pFromKey)
  {
    throw new ScException("not implemented");
    
  }
  
  @Override
  public Object getModificationFlag()
  {
    // Returns the live counter, so holders see every later modification.
    return fModCount;
  }
  
  protected RSTreeSlot<K, V> findFirstSlot()
  {
    return fRoot.findFirstSlot();
  }
  
  protected RSTreeSlot<K, V> findSlot(Object pKey)
  {
    return fRoot.findSlot(pKey);
  }
  
  protected RSTreeSlot<K, V> findLastSlot()
  {
    return fRoot.findLastSlot();
  }
  
  protected void loadRoot()
  {
    ITreeNodeProvider<K, V> vRoot = fProvider.loadRoot();
    if(vRoot == null)
    {
      vRoot = fProvider.createSlotAsRoot();
    }
    setRootNode(vRoot);
  }
  
  protected void createRakeAsRoot(RSTreeNode<K, V> pChild)
  {
    ITreeRakeProvider<K, V> vRoot = fProvider.createRakeAsRoot(pChild.getProvider());
    // The new rake takes the former root as its only child, at offset 0.
    fRoot = new RSTreeRake<K, V>(this, vRoot, pChild);
    pChild.setParent((RSTreeRake) fRoot, 0);
  }
  
  protected void setRootNode(ITreeNodeProvider<K, V> pRootProvider)
  {
    // Only the in-memory wrapper is rebuilt here; the provider's root is left as it is, unlike in
    // setRoot.
    if(pRootProvider.isRake())
      this.fRoot = new RSTreeRake<K, V>(this, (ITreeRakeProvider<K, V>) pRootProvider);
    else
      this.fRoot = new RSTreeSlot<K, V>(this, (ITreeSlotProvider<K, V>) pRootProvider);
  }
  
  protected void setRoot(RSTreeNode<K, V> pNode)
  {
    fRoot = pNode;
    // Keeps the provider's root in step with the in-memory root.
    fProvider.setRoot(pNode.getProvider());
  }
}
