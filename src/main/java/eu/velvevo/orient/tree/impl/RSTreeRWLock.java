/*
 * Puts a read/write lock around the tree's map operations so several threads can share one tree.
 * Lookups, size, containsValue, toString and each iterator step take the shared lock, while put,
 * remove, putAll and clear take the exclusive one. A low-memory signal from the memory watchdog
 * only sets a flag. The freeing itself, a freeMemory call on the balancing layout from the root,
 * runs only while a lock is held: right away if the shared lock is free, when a later holder
 * releases its lock, or between steps of long scans.
 */
package eu.velvevo.orient.tree.impl;

import com.orientechnologies.common.concur.resource.OSharedResourceExternalTimeout;
import com.orientechnologies.orient.core.memory.OMemoryWatchDog;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.tree.provider.ITreeProvider;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The concurrent version of the tree itself
 */
public class RSTreeRWLock<K, V> extends RSTree<K, V> implements OMemoryWatchDog.Listener
{
  /**
   * Set by memoryUsageLow and cleared by the compareAndSet in freeMemoryIfNeeded, so signals that
   * arrive before a pass runs are merged into one freeMemory call.
   */
  protected AtomicBoolean fNeedFreeMemory = new AtomicBoolean(false);
  
  protected Lock fLock;
  
  @Override
  public boolean isThreadSafe()
  {
    return true;
  }
  
  public class Lock extends OSharedResourceExternalTimeout
  {
    protected Lock(int pTimeout)
    {
      super(pTimeout);
    }
    
    public boolean tryAcquireSharedLock()
    {
      return lock.readLock().tryLock();
    }
    
    public boolean tryAcquireExclusiveLock()
    {
      return lock.writeLock().tryLock();
    }
    
    @Override
    public void releaseSharedLock()
    {
      // The write lock is only tried, never waited for; if it is not obtained the flag stays set
      // for a later release or call.
      if(fNeedFreeMemory.get())
      {
        // try to free memory... if possible
        if(tryAcquireExclusiveLock())
        {
          try
          {
            freeMemoryIfNeeded();
          }
          catch(Exception e)
          {
            LogMgr.publishException(e);
          }
          finally
          {
            // Released through the parent's method directly, so this class's override, which would
            // check the flag again, is not run.
            super.releaseExclusiveLock();
          }
        }
      }
      super.releaseSharedLock();
    }
    
    @Override
    public void releaseExclusiveLock()
    {
      // The exclusive holder frees memory before letting go; any exception is logged so the lock
      // is still released.
      if(fNeedFreeMemory.get())
      {
        try
        {
          freeMemoryIfNeeded();
        }
        catch(Exception e)
        {
          LogMgr.publishException(e);
        }
      }
      super.releaseExclusiveLock();
    }
    
    /**
     * For assertions: TRUE if the current thread holds the read or the write lock
     */
    public boolean isLockHold()
    {
      // The cast relies on the inherited lock being a ReentrantReadWriteLock; both hold counts
      // refer to the current thread only.
      ReentrantReadWriteLock vLock = (ReentrantReadWriteLock) lock;
      return vLock.getReadHoldCount() > 0 || vLock.getWriteHoldCount() > 0;
    }
  }
  
  protected class IteratorEntryConcurrent extends IteratorEntry
  {
    protected IteratorEntryConcurrent()
    {
      super();
    }
    
    @Override
    public Entry<K, V> next()
    {
      // The lock is taken per call, not across the whole iteration, so a writer can change the
      // tree between steps; the base next() then throws ConcurrentModificationException because
      // put and remove raise the modification count.
      fLock.acquireSharedLock();
      try
      {
        return super.next();
      }
      finally
      {
        fLock.releaseSharedLock();
      }
    }
    
    @Override
    public boolean hasNext()
    {
      fLock.acquireSharedLock();
      try
      {
        return super.hasNext();
      }
      finally
      {
        fLock.releaseSharedLock();
      }
    }
  }
  
  protected class EntrySetConcurrent extends EntrySet
  {
    protected EntrySetConcurrent()
    {
      super();
    }
    
    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
      return new IteratorEntryConcurrent();
    }
  }
  
  public RSTreeRWLock(ITreeProvider<K, V> pProvider)
  {
    this(pProvider, null, null, 5000);
  }
  
  public RSTreeRWLock(ITreeProvider<K, V> pProvider, Comparator<? super K> pComparator, IBalancingLayout pBalancingLayout, int pLockTimeout)
  {
    super(pProvider, pComparator, pBalancingLayout);
    this.fLock = new Lock(pLockTimeout);
    // Replaces the entry set created lazily by entrySet(), so every iterator it hands out takes
    // the lock per step.
    this.fEntrySet = new EntrySetConcurrent();
    // Forces the creation of the key set and values views
    keySet();
    values();
  }
  
  @Override
  public boolean isEmpty()
  {
    fLock.acquireSharedLock();
    try
    {
      return super.isEmpty();
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  @Override
  public int size()
  {
    fLock.acquireSharedLock();
    try
    {
      // Same logic as the base size(), but with a memory check after each slot, so a signal that
      // arrives during a long count is served within the scan; a negative cached size means it
      // must be counted.
      int vSize = fProvider.getSize();
      if(vSize >= 0)
        return vSize;
      vSize = 0;
      
      // must be computed from the complete stucture
      for(RSTreeSlot<K, V> vSlot = findFirstSlot(); vSlot != null; vSlot = vSlot.findRightSlot())
      {
        vSize += vSlot.getSize();
        freeMemoryIfNeeded();
      }
      fProvider.setSize(vSize);
      return vSize;
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  @Override
  public V get(Object pKey)
  {
    fLock.acquireSharedLock();
    try
    {
      return super.get(pKey);
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  @Override
  public boolean containsKey(Object pKey)
  {
    fLock.acquireSharedLock();
    try
    {
      return super.containsKey(pKey);
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  @Override
  public boolean containsValue(Object pValue)
  {
    fLock.acquireSharedLock();
    try
    {
      // The shared lock is held across the whole scan; the iterator's own per-step locking
      // re-enters it.
      Iterator<Map.Entry<K, V>> i = entrySet().iterator();
      if(pValue == null)
      {
        while(i.hasNext())
        {
          Map.Entry<K, V> e = i.next();
          if(e.getValue() == null)
            return true;
          freeMemoryIfNeeded();
        }
      }
      else
      {
        while(i.hasNext())
        {
          Map.Entry<K, V> e = i.next();
          if(pValue.equals(e.getValue()))
            return true;
          freeMemoryIfNeeded();
        }
      }
      return false;
      
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  @Override
  public V put(K pKey, V pValue)
  {
    fLock.acquireExclusiveLock();
    try
    {
      // A failing base put reloads the tree inside its catch block, still under this exclusive
      // lock.
      return super.put(pKey, pValue);
    }
    finally
    {
      fLock.releaseExclusiveLock();
    }
  }
  
  @Override
  public V remove(Object pKey)
  {
    fLock.acquireExclusiveLock();
    try
    {
      return super.remove(pKey);
    }
    finally
    {
      fLock.releaseExclusiveLock();
    }
  }
  
  @Override
  public void putAll(Map<? extends K, ? extends V> pM)
  {
    fLock.acquireExclusiveLock();
    try
    {
      super.putAll(pM);
    }
    finally
    {
      fLock.releaseExclusiveLock();
    }
  }
  
  @Override
  public void clear()
  {
    fLock.acquireExclusiveLock();
    try
    {
      super.clear();
    }
    finally
    {
      fLock.releaseExclusiveLock();
    }
  }
  
  @Override
  public String toString()
  {
    fLock.acquireSharedLock();
    try
    {
      return super.toString();
    }
    finally
    {
      fLock.releaseSharedLock();
    }
  }
  
  public RSTreeRWLock<K,V>.Lock getLock()
  {
    return fLock;
  }
  
  /**
   * A new memory low: tries to rebalance the branches to free their memory as much as possible
   * 1- try to lock... if it fails, do nothing
   */
  @Override
  public void memoryUsageLow(long pFreeMemory, long pFreeMemoryPercentage)
  {
    fNeedFreeMemory.set(true);
    // Never blocks the watchdog thread; if the lock is busy, the flag stays set and the next
    // release or scan does the work.
    if(fLock.tryAcquireSharedLock())
    {
      try
      {
        freeMemoryIfNeeded();
      }
      finally
      {
        fLock.releaseSharedLock();
      }
    }
  }
  
  protected void freeMemoryIfNeeded()
  {
    // The calling thread must hold one of the locks; this is checked only when assertions are
    // enabled.
    assert fLock.isLockHold();
    if(fNeedFreeMemory.compareAndSet(true, false))
    {
      fBalancingLayout.freeMemory(fRoot, .5f);
    }
  }
}
