/*
 * Extends the local storage with a driver link, key/value properties kept in the storage
 * configuration, a fixed cluster layout at creation and a commit that notifies listeners. commit
 * takes the inherited modification lock and then the exclusive storage lock. It calls each
 * IStorageTxListener held by the driver before and after the pending records are written, and
 * rolls back on failure, so setDriver must run before any commit.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.common.concur.lock.OModificationLock;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.command.OCommandOutputListener;
import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.config.OStorageEntryConfiguration;
import com.orientechnologies.orient.core.exception.OStorageException;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StorageLocalSc extends OStorageLocal implements IStorage {

  /**
   * Name of the second data segment made in create; only the "index" cluster stores its records
   * there.
   */
  public static final String DATA_INDEX_NAME = "index";

  /**
   * Set through setDriver, which casts to DbDriver; commit reads the listener list from it.
   */
  protected DbDriver fDriver;

  /**
   * The modification lock of OStorageLocal (private in OrientDB 1.2.0), read once by reflection so
   * that commit() takes it as the inherited commit does (freeze() prohibits modifications through it).
   */
  protected final OModificationLock modificationLock;

  /**
   * The field is read right after the superclass constructor, so commit never sees it unset; a
   * missing field becomes an IOException, which EngineLocalSc rethrows as a TunneledException.
   */
  public StorageLocalSc(String iName, String iFilePath, String iMode) throws IOException {
    super(iName, iFilePath, iMode);
    try {
      java.lang.reflect.Field vField = OStorageLocal.class.getDeclaredField("modificationLock");
      vField.setAccessible(true);
      modificationLock = (OModificationLock) vField.get(this);
    } catch (ReflectiveOperationException e) {
      throw new IOException("OStorageLocal.modificationLock not found", e);
    }
  }

  @Override
  public IDbDriver getDriver() {
    return fDriver;
  }

  @Override
  public void setDriver(IDbDriver pDriver) {
    fDriver = (DbDriver)pDriver;
  }

  @Override
  public String getProperty(String pKey) {
    // The scan returns the value of the first entry whose name equals pKey; null means no entry,
    // or an entry whose stored value is null.
    List<OStorageEntryConfiguration> vProps = getConfiguration().properties;
    synchronized (vProps) {
      for (int i = 0; i < vProps.size(); i++) {
        OStorageEntryConfiguration vProp = vProps.get(i);
        if (vProp.name.equals(pKey))
          return vProp.value;
      }
    }
    return null;
  }

  @Override
  public void setProperty(String pKey, String pValue) {
    // The value of the first matching entry is replaced, or a new entry is appended, and update()
    // runs while the monitor is still held, so two concurrent calls for one new key cannot both
    // append it.
    List<OStorageEntryConfiguration> vProps = getConfiguration().properties;
    synchronized (vProps) {
      for (int i = 0; i < vProps.size(); i++) {
        OStorageEntryConfiguration vProp = vProps.get(i);
        if (vProp.name.equals(pKey)) {
          vProp.value = pValue;
          getConfiguration().update();
          return;
        }
      }
      vProps.add(new OStorageEntryConfiguration(pKey, pValue));
      getConfiguration().update();
    }
  }

  @Override
  public void commit(OTransaction pTx) {
    // Locks are released in the reverse order they are taken: storage lock first, modification
    // lock last.
    modificationLock.requestModificationLock();
    try {
      lock.acquireExclusiveLock();
      try {

        try {
          // The tx log entries of pTx are cleared before writing and again in finally; a failure
          // of that second clear is only logged.
          getTxManager().clearLogEntries(pTx);
          List<IStorageTxListener> vTxListeners = fDriver.fStorageTxListeners;
          // Listeners run under the list's monitor, so the list cannot change while they are
          // called; a listener that throws aborts the commit and triggers rollback.
          synchronized (vTxListeners) {
            for (int i = 0; i < vTxListeners.size(); i++) {
              vTxListeners.get(i).onStartStorageCommit(pTx);
            }
          }

          getTxManager().commitAllPendingRecords(pTx);

          synchronized (vTxListeners) {
            for (int i = 0; i < vTxListeners.size(); i++) {
              vTxListeners.get(i).onEndStorageCommit(pTx);
            }
          }

        } catch (RuntimeException e) {
          // Rollback runs while both locks are still held, before the exception leaves.
          rollback(pTx);
          throw e;

        } catch (IOException e) {
          rollback(pTx);

          throw new OException(e);

        } finally {
          try {
            getTxManager().clearLogEntries(pTx);

          } catch (Exception e) {
            OLogManager.instance().error(this, "Clear tx log entries failed", e);
          }

          // Because this runs in finally, the storage is synched even after a failed commit when
          // TX_COMMIT_SYNCH is on.
          if (OGlobalConfiguration.TX_COMMIT_SYNCH.getValueAsBoolean()) {
            synch();
          }
        }
      } finally {
        lock.releaseExclusiveLock();
      }
    } finally {
      modificationLock.releaseModificationLock();
    }
  }

  @Override
  public void create(final Map<String, Object> iProperties) {
    final long timer = Orient.instance().getProfiler().startChrono();

    lock.acquireExclusiveLock();
    try {
      // Creation needs a closed storage whose files do not exist yet; otherwise an
      // OStorageException is thrown and the catch below calls close().
      if (status != STATUS.CLOSED) {
        throw new OStorageException("Cannot create new storage '" + name + "' because it is not closed");
      }

      addUser();

      final File storageFolder = new File(getStoragePath());
      if (!storageFolder.exists())
        // CREATE IT
        storageFolder.mkdir();

      if (exists()) {
        throw new OStorageException("Cannot create new storage '" + name + "' because it already exists");
      }

      // Status becomes OPEN before segments and clusters are added, so a failure below closes an
      // open storage.
      status = STATUS.OPEN;
      addDataSegment("default");
      addDataSegment(DATA_INDEX_NAME);

      addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "internal", null, null);
      addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "index", null, DATA_INDEX_NAME);
      // OrientDB 1.2.0 re-creates "internal", "index", "manindex" and "default" at these positions
      // when it opens a local storage (OStorageLocal.addDefaultClusters is private), so they keep
      // this order; "subrec" follows. Only "index" uses the index data segment.
      addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "manindex", null, null);
      setDefaultClusterId(addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "default", null, null));
      addCluster(OStorage.CLUSTER_TYPE.PHYSICAL.toString(), "subrec", null, null);

      // Configuration and tx manager are created only after every segment and cluster is
      // registered.
      configuration.create();
      getTxManager().create();

    } catch (OStorageException e) {
      close();
      throw e;
    } catch (IOException e) {
      close();
      throw new OStorageException("Error on creation of storage '" + name + "'", e);
    } finally {
      lock.releaseExclusiveLock();

      // The profiler is stopped in finally, so failed creations are timed too.
      Orient.instance().getProfiler().stopChrono("db." + name + ".create", timer);
    }
  }

  @Override
  public boolean checkStorage(final Appendable pOutput, Object... pOptions) {
    // Each message from check is appended to pOutput; an append failure escapes as an unchecked
    // TunneledException.
    final boolean vVerbose = Options.isTrue(pOptions, "verbose");
    return check(vVerbose, new OCommandOutputListener() {
      @Override
      public void onMessage(String pText) {
        try {
          pOutput.append(pText);
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
    });
  }

  /** No schema here (DatabaseStructTx opens no metadata), so no restricted class: cluster truncate is allowed. */
  @Override
  public void checkForClusterPermissions(String pClusterName) {
  }
}
