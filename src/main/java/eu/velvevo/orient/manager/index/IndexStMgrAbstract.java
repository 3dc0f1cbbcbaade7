/*
 * Holds the single persistent tree behind one index at storage level and hands it out under one
 * reentrant lock. initTree creates or loads the tree on first use, finding it through a storage
 * property named by fIndexRidKey that holds the tree record's id. Callers pair each acquire with
 * its release in a finally block, and getCommitedMap returns a read-only view guarded by the same
 * lock. clearIndex empties the tree, or first forgets the stored id to build a new one. Closing
 * the driver drops the tree, so the next use loads it again.
 */
package eu.velvevo.orient.manager.index;

import com.orientechnologies.common.collection.ONavigableMap;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;
import eu.velvevo.orient.utils.SerializerValue;
import eu.velvevo.orient.utils.collection.ReadOnlySynchNavigableMap;

import java.util.concurrent.locks.ReentrantLock;

public abstract class IndexStMgrAbstract<K, V> implements IStManager {

  protected IDbDriver                     fDbDriver;

  protected String                        fName;

  protected String                        fIndexRidKey;

  protected String                        fClusterName       = "index";

  protected OStreamSerializer             fKeySerializer;

  protected OStreamSerializer             fValueSerializer;

  /**
   * Guards fTree for readers and writers alike and also backs the committed view.
   */
  protected ReentrantLock                 fLock              = new ReentrantLock();

  /**
   * Volatile so the unlocked null checks see a tree published by initTree on another thread; null
   * means not loaded.
   */
  protected volatile MVRBTreeStorageLazySave<K, V> fTree;

  protected volatile ONavigableMap<K, V>           fCommitedMap;

  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver) {
    this(pIndexName, pDbDriver, SerializerValue.SERIALIZER_AS_POJO, SerializerValue.SERIALIZER_AS_POJO, pIndexName);
  }

  public IndexStMgrAbstract(String pIndexName, IDbDriver pDbDriver, OStreamSerializer pKeySerializer, OStreamSerializer pValueSerializer,
                            String pIndexRidKey) {
    fDbDriver = pDbDriver;
    fName = pIndexName;
    fKeySerializer = pKeySerializer;
    fValueSerializer = pValueSerializer;
    fIndexRidKey = pIndexRidKey;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public void onAfterStartDriver() {
  }

  @Override
  public void onBeforeCloseDriver() {
    fLock.lock();
    try {
      // Only the in-memory reference goes; the storage property still holds the tree id, so the
      // next acquire loads the same tree.
      fTree = null;
    } finally {
      fLock.unlock();
    }
  }

  /**
   * Returns this cast to whatever type the caller assigns it to, so setup calls can be chained. A
   * wrong target type fails with ClassCastException at the call site.
   */
  public <RET> RET setClusterName(String pClusterName) {
    fClusterName = pClusterName;
    return (RET) this;
  }

  public <RET> RET setIndexRidKey(String pIndexRidKey) {
    fIndexRidKey = pIndexRidKey;
    return (RET) this;
  }

  public <RET> RET setKeySerializer(OStreamSerializer pKeySerializer) {
    fKeySerializer = pKeySerializer;
    return (RET) this;
  }

  public <RET> RET setValueSerializer(OStreamSerializer pValueSerializer) {
    fValueSerializer = pValueSerializer;
    return (RET) this;
  }

  /**
   * Shared and exclusive acquisition take the same lock, so readers are serialized with writers
   * and with each other. initTree runs before the lock is taken, then takes it itself and checks
   * again.
   */
  public MVRBTreeStorageLazySave<K, V> acquireSharedTree() {
    if (fTree == null) {
      initTree();
    }
    fLock.lock();
    return fTree;
  }

  public void releaseSharedTree() {
    fLock.unlock();
  }

  public MVRBTreeStorageLazySave<K, V> acquireExclusiveTree() {
    if (fTree == null) {
      initTree();
    }
    fLock.lock();
    return fTree;
  }

  public void releaseExclusiveTree() {
    fLock.unlock();
  }

  public ONavigableMap<K, V> getCommitedMap() {
    if (fTree == null) {
      initTree();
    }
    return fCommitedMap;
  }

  /**
   * With pRecreate the stored id is removed first, so initTree creates a fresh empty tree instead
   * of loading the old one.
   */
  public void clearIndex(boolean pRecreate) {
    if (pRecreate) {
      fLock.lock();
      try {
        fTree = null;
        fDbDriver.getStorage().setProperty(fIndexRidKey, null);
      } finally {
        fLock.unlock();
      }
    }
    if (fTree == null) {
      try {
        initTree();
      } catch (Exception e) {
        LogMgr.publishException(e, "Init tree index failed : " + getName());
        fLock.lock();
        try {
          fTree = null;
          fDbDriver.getStorage().setProperty(fIndexRidKey, null);
        } finally {
          fLock.unlock();
        }
        throw e;
      }
    }
    fLock.lock();
    try {
      if (!fTree.isEmpty()) {
        fTree.clear();
      }
    } finally {
      fLock.unlock();
    }
  }

  protected void initTree() {
    fLock.lock();
    try {
      // Checked again under the lock, because callers test fTree without it and two threads may
      // both have found it null.
      if (fTree != null) {
        return;
      }
      try {
        String vRid = fDbDriver.getStorage().getProperty(fIndexRidKey);
        // With no id recorded, a new tree is created and its record id stored under fIndexRidKey,
        // so later starts load that tree.
        if (vRid == null) {
          OTreeDataProv<K, V> vDataProv = new OTreeDataProv<K, V>(((OStorageLocal) fDbDriver.getStorage()), fClusterName, fKeySerializer, fValueSerializer);
          fTree = new MVRBTreeStorageLazySave<>(vDataProv);
          //On créé la tree en dur.
          fTree.lazySave();
          fDbDriver.getStorage().setProperty(fIndexRidKey, vDataProv.getRecord().getIdentity().toString());
        } else {
          OTreeDataProv<K, V> vDataProv = new OTreeDataProv<K, V>(((OStorageLocal) fDbDriver.getStorage()), fClusterName, new ORecordId(vRid),
              fKeySerializer, fValueSerializer);
          fTree = new MVRBTreeStorageLazySave<>(vDataProv);
          fTree.load();
        }
        // The committed view is rebuilt around each new tree and shares its lock.
        fCommitedMap = new ReadOnlySynchNavigableMap<>(fTree, fLock);
      } catch (RuntimeException e) {
        // Resetting to null lets a later call retry instead of keeping a half-built tree.
        fTree = null;
        LogMgr.addMessage(e, "Init or loading tree in index manager '" + getName() + "' failed.");
        throw e;
      }
    } finally {
      fLock.unlock();
    }
  }

}
