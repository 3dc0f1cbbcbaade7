/*
 * Stores blob contents as files under a root directory and keeps a blob index through its parent
 * index manager, giving each new file a path derived from an increasing numeric id. initManager
 * runs from createDbManager, onCreate or onDelete. It resolves the root, opens or creates the
 * metadata file that persists the id reservation, probes for files beyond it and starts a daemon
 * thread that calls run() periodically. Deletions are usually deferred: trashBlob adds paths to a
 * ring of four lists, run() empties the oldest list each cycle, and untrashBlob cancels a pending
 * deletion. onBeforeCloseDriver and onDelete stop the thread and delete the remaining paths.
 */
package eu.velvevo.orient.manager.blob.impl;

import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.common.parser.OVariableParser;
import com.orientechnologies.common.parser.OVariableParserListener;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.IBlobStMgr;
import eu.velvevo.orient.manager.index.impl.IndexStMgrAbstract;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BlobStMgr extends IndexStMgrAbstract<BlobIndexKey, BlobIndexValue> implements IBlobStMgr, IDbLifeCycleListener, IStorageTxListener, Runnable {
  public static TracePoint sTraceTrashBlobs = TraceMgr.register(BlobStMgr.class.getName() + ".trashBlobs");

  /**
   * These are templates whose ${...} variables computeRootPath resolves when no root path was set;
   * which one applies depends on whether the storage is local.
   */
  public static String sDefaultRootPathIfLocalStorage = "${STORAGE_PATH}/blobs";
  public static String sDefaultRootPathIfMemoryStorage = "${java.io.tmpdir}/odb/${STORAGE_NAME}/blobs";
  /**
   * Used as both the initial delay and the fixed delay; it is read only when initManager schedules
   * the task.
   */
  public static long sTrashCycleDelayInSec = 30;

  protected static final String STORAGE_NAME = "STORAGE_NAME";

  /**
   * The metadata file inside the blob root holds one version byte followed by a long, the upper
   * bound of reserved path ids.
   */
  protected static final String META_FILENAME = "~blobsMeta";

  protected static final byte META_VERSION = 1;

  protected static final char BASECHARS[] = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h','i', 'j', 'k', 'l', 'm', 'n', 'o', 'p','q', 'r', 's', 't', 'u', 'v', 'w', 'x','y', 'z'};

  protected static final int DELETE_MAX_RETRIES = 20;
  protected static final int DELETE_WAIT_TIME = 200;

  protected String fRootPath;
  protected File fRoot;
  protected File fMetaFile;
  protected RandomAccessFile fMeta;
  /**
   * This is the next id to hand out; newPathId keeps it no greater than fSerializedPathId, the
   * bound already written to the metadata file.
   */
  protected long fPathId = 0;
  protected long fSerializedPathId = 0;

  /**
   * Ring of four pending-deletion lists; fCurrentFilesToTrash indexes the list that receives new
   * paths.
   */
  protected ArrayList<String>[] fFilesToTrash;
  protected int fCurrentFilesToTrash;
  protected boolean fDeleteBlobsLocked = false;

  protected ScheduledExecutorService fTrashExecutor;
  protected ScheduledFuture<?> fTrashFuture;
  /**
   * un path unique basé sur BASECHARS : <br/>
   * le PathId est converti en base 26 (lg BASECHARS), avec un '/' tous les 2 caracteres.
   */
  protected static String buildPath(long pNewId) {
    // Digits are emitted least significant first. For 700: 700 mod 26 = 24 gives 'y', 26 mod 26 =
    // 0 gives 'a', a slash follows because 1 remains, then 'b', so the path is "ya/b.b". An id of
    // 0 gives "a.b".
    StringBuilder vSb = new StringBuilder(16);
    int vBase = BASECHARS.length;
    int vOffset = 0;
    do {
      vSb.append(BASECHARS[(int)(pNewId % vBase)]);
      pNewId /= vBase;
      vOffset++;
      // The slash is added only when more digits follow, so a separator never comes right before
      // the ".b" suffix.
      if (vOffset % 2 == 0 && pNewId > 0)
        vSb.append('/');
    } while (pNewId > 0);
    vSb.append(".b");
    return vSb.toString();
  }

  public BlobStMgr(IDbDriver pDbDriver) {
    super("blobManager", pDbDriver, "blobManager");
    setStructTree(TypesTree.TREE_BLOBS);
    fFilesToTrash = new ArrayList[4];
    for (int i = 0; i < fFilesToTrash.length; i++) {
      fFilesToTrash[i] = new ArrayList<String>();
    }
    fCurrentFilesToTrash = 0;
    // Registration routes database creation, deletion and close callbacks, as well as storage
    // commit callbacks, to this manager.
    fDbDriver.registerDbLifeCycleListener(this);
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public synchronized IDbManager createDbManager(IDatabase pDb) {
    // The first database manager created triggers initManager, which requires the lock that this
    // synchronized method holds.
    if (fMetaFile == null)
      initManager();
    return new BlobDbMgr(this, pDb);
  }

  @Override
  public synchronized File getBlobsRoot() {
    if (fRoot == null)
      try {
        computeRootPath();
      } catch (Exception e) {
        // computeRootPath throws IOException, which is wrapped because this method declares no
        // checked exception.
        throw TunneledException.wrap(e);
      }
    return fRoot;
  }

  public String getRootPath() {
    return fRootPath;
  }

  public synchronized void setRootPath(String pRootPath) {
    // Once the metadata file is open the root is fixed, because the ids reserved in that file
    // refer to files under the current root.
    if (fMeta != null)
      throw LogMgr.newException("BlobStManager already inited. Change root path is not allowed.");
    fRootPath = pRootPath;
  }

  protected File getFile(String pPath) {
    return new File(fRoot, pPath);
  }

  protected InputStream getInputStream(String pBlobPath) throws IOException {
    File vFile = getFile(pBlobPath);
    if (vFile == null)
      return null;

    boolean vRetry = false;
    while (true) {
      try {
        return new FileInputStream(vFile);
      } catch (FileNotFoundException e) {
        // Only one retry is made. After a failure for too many open files, a GC and a short pause
        // let unreachable streams be closed. Any other failure, or a second one, is rethrown.
        if (!vRetry && e.getMessage().endsWith(" (Too many open files)")) {
          System.gc();
          try {
            Thread.sleep(500); // System.gc() is only a hint for system ...
          } catch (Exception ee) {}
          LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
          vRetry = true;
        } else
          throw e;
      }
    }
  }

  protected long getLength(String pBlobPath) {
    File vFile = getFile(pBlobPath);
    // Returns 0 when getFile yields null, as a subclass override may. File.length already returns
    // 0 for a missing file.
    return vFile != null ? vFile.length() : 0L;
  }

  @Override
  public synchronized void onCreate(ODatabase pDatabase) {
    if (fMetaFile == null)
      initManager();
  }

  @Override
  public synchronized void onDelete(ODatabase pDatabase) {
    // Initializing first resolves fRoot, so the blob directory can be removed even if no database
    // manager was created before.
    if (fMetaFile == null)
      initManager();
    if (fRoot != null) {
      // The metadata file is closed before the directory is deleted, since an open handle can
      // prevent its removal.
      if (fMeta != null) {
        try {
          fMeta.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        fMeta = null;
      }
      // Makes up to 20 attempts with a GC and a 200 ms pause between them, about 4 s at most. It
      // stops at the first pass where deleteDir reports no remaining file.
      for (int i = 0; i < DELETE_MAX_RETRIES; i++) {
        if (deleteDir(fRoot) == 0)
          break;
        try {
          OLogManager.instance().debug(this, "Can't delete blob files because are locked by the OrientDB process yet: waiting a %d ms and retry %d/%d...", DELETE_WAIT_TIME, i,
              DELETE_MAX_RETRIES);
          System.gc();
          Thread.sleep(DELETE_WAIT_TIME);
        } catch (InterruptedException e) {}
      }
      // Stops the trash thread and empties the trash lists; most listed files are already gone
      // with the directory.
      onBeforeCloseDriver();
    }
    fRoot = null;
    fMetaFile = null;
    fPathId = 0L;
  }

  @Override
  public synchronized void onBeforeCloseDriver() {
    super.onBeforeCloseDriver();
    if (fMetaFile != null) {
      // The task is cancelled with interruption and its executor shut down before trashAll, so no
      // further cycle runs after the lists are emptied and the metadata file is closed.
      if (fTrashFuture != null)
        fTrashFuture.cancel(true);
      if (fTrashExecutor != null)
        fTrashExecutor.shutdownNow();
      fTrashFuture = null;
      fTrashExecutor = null;
      trashAll();
      if (fMeta != null) {
        try {
          fMeta.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        fMeta = null;
      }
      fRoot = null;
      fMetaFile = null;
      fPathId = 0L;
    }
  }

  @Override
  public void onStartStorageCommit(OTransaction pTx) {

  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    IDatabase vDb = (IDatabase) pTx.getDatabase();
    // Looks up the per-database manager by this manager's name without creating one, so commits on
    // databases that never obtained it are ignored.
    BlobDbMgr vDbMgr = (BlobDbMgr) vDb.getManagerIfExist(getName());
    if (vDbMgr != null)
      vDbMgr.onTxCommit();
  }

  public boolean isCheckOnlyDigestOnDedupe() {
    return true;
  }

  public boolean isCheckIntegrity() {
    return true;
  }

  public void lockDeleteBlobs() {
    fDeleteBlobsLocked = true;
  }

  public void unlockDeleteBlobs() {
    fDeleteBlobsLocked = false;
  }

  public boolean isDeleteBlobsLocked() {
    return fDeleteBlobsLocked;
  }

  public synchronized void flushMetas() {
    try {
      if (fMeta != null) {
        // Closing and reopening releases and reacquires the handle. With mode "rwd" writes already
        // reach the device, and newPathId seeks before writing, so the reset file position does
        // not matter.
        fMeta.close();
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  protected void dedupeBlobs(String pPathToRemove, String pPathToKeep) {
    trashBlobNow(pPathToRemove);
  }

  protected synchronized void trashBlob(String pBlobPath) {
    if (sTraceTrashBlobs.isEnabled())
      LogMgr.publishException("Trash blob planned : " + pBlobPath, ILogMsg.LogType.Info);
    // Deferred deletion: the path is deleted by run() three to four cycles later unless
    // untrashBlob removes it first.
    fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
  }

  protected synchronized void trashBlobNow(String pBlobPath) {
    // While deletions are locked, even immediate trashing is deferred to the current list.
    if (fDeleteBlobsLocked) {
      if (sTraceTrashBlobs.isEnabled())
        LogMgr.publishException("Trash blob planned (deleteBlobsLocked) : " + pBlobPath, ILogMsg.LogType.Info);
      fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
    } else {
      if (sTraceTrashBlobs.isEnabled())
        LogMgr.publishException("Trash blob now : " + pBlobPath, ILogMsg.LogType.Info);
      File vFile = getFile(pBlobPath);
      vFile.delete();
    }
  }

  protected synchronized void untrashBlob(String pPath) {
    // Checks all four lists, since a path can be in any of them depending on the cycle in which it
    // was trashed.
    for (List<String> vList : fFilesToTrash) {
      if (vList.remove(pPath) && sTraceTrashBlobs.isEnabled())
        LogMgr.publishException("Untrash blob : " + pPath, ILogMsg.LogType.Info);
    }
  }

  protected void trashAll() {
    // Deletes every pending path regardless of the deletion lock; the caller must hold this
    // object's monitor.
    assert Thread.holdsLock(this);
    for (int i = 0; i < fFilesToTrash.length; i++) {
      List<String> vList = fFilesToTrash[i];
      for (String vPath : vList) {
        File vFile = getFile(vPath);
        vFile.delete();
      }
      if (sTraceTrashBlobs.isEnabled())
        sTraceTrashBlobs.publishDebug("Trash all blobs : delete files :\n" + vList);
      // Lists longer than 64 entries are replaced rather than cleared, because ArrayList.clear
      // keeps the enlarged backing array.
      if (vList.size() > 64)
        vList = fFilesToTrash[i] = new ArrayList<String>();
      else
        vList.clear();
    }
  }

  @Override
  public synchronized void run() {
    try {
      // While deletions are locked the ring does not advance, so pending paths wait longer.
      if (fDeleteBlobsLocked)
        return;
      // The list after the current one, wrapping from 3 to 0, is the oldest. For example, with
      // current list 1 this cycle deletes list 2's paths and makes list 2 current. A path added to
      // list 1 is then deleted on the fourth cycle.
      int vListToCleanup = fCurrentFilesToTrash == fFilesToTrash.length - 1 ? 0 : fCurrentFilesToTrash + 1;
      if (fFilesToTrash[vListToCleanup].size() > 0) {
        for (String vPath : fFilesToTrash[vListToCleanup]) {
          File vFile = getFile(vPath);
          vFile.delete();
        }
        if (sTraceTrashBlobs.isEnabled())
          sTraceTrashBlobs.publishDebug("Trash blobs : delete files :\n" + fFilesToTrash[vListToCleanup]);
        if (fFilesToTrash[vListToCleanup].size() > 64)
          fFilesToTrash[vListToCleanup] = new ArrayList<String>();
        else
          fFilesToTrash[vListToCleanup].clear();
      }
      fCurrentFilesToTrash = vListToCleanup;
    } catch (Exception e) {
      // Exceptions are logged rather than thrown, because ScheduledExecutorService suppresses
      // later runs of a periodic task that throws.
      LogMgr.publishException(e);
    }
  }

  protected void initManager() {
    assert (Thread.holdsLock(this));
    try {
      if (fRoot == null)
        computeRootPath();
      if (!fRoot.isDirectory())
        fRoot.mkdirs();
      fMetaFile = new File(fRoot, META_FILENAME);
      // For a new metadata file both counters start at 0 and the header stores 0, so the first
      // newPathId call reserves a block.
      if (!fMetaFile.isFile()) {
        fPathId = 0L;
        fSerializedPathId = 0L;
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        fMeta.write(BlobStMgr.META_VERSION);
        fMeta.writeLong(fPathId);
      } else {
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        int vVersion = fMeta.read();
        // Any other version byte aborts initialization, including -1 when the file is empty.
        if (vVersion != META_VERSION)
          throw LogMgr.newException("Unknown blob version : %s defined in %s", Integer.toString(vVersion), fMetaFile.getCanonicalPath());
        fPathId = fMeta.readLong();
        // Both counters start equal, so the next allocation first reserves a new block above every
        // id handed out before shutdown.
        fSerializedPathId = fPathId;
      }
      // Runs before the trash thread starts, so a failure here is wrapped and leaves no executor
      // running.
      checkDatasIntegrity();
    } catch (Exception e) {
      throw new TunneledException(e);
    }
    fTrashExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable pRunnable) {
        Thread vThread = new Thread(pRunnable, "BlobStMgr-" + fDbDriver.getName());
        // A daemon thread keeps the scheduler from holding the JVM open.
        if (!vThread.isDaemon())
          vThread.setDaemon(true);
        return vThread;
      }
    });
    fTrashFuture = fTrashExecutor.scheduleWithFixedDelay(this, sTrashCycleDelayInSec, sTrashCycleDelayInSec, TimeUnit.SECONDS);
  }

  protected void checkDatasIntegrity() {
    if (isCheckIntegrity()) {
      // Probes seven ids: fPathId+1, +4, +7 and so on up to +19. An existing file at any of them
      // means the persisted bound lags behind files on disk, and the driver is killed before the
      // error is thrown.
      for (long i = fPathId + 1; i < fPathId + 20; i = i + 3) {
        if (getFile(buildPath(i)).exists()) {
          LogMgr.publishException("Datas corrupted : blob index out of synch : " + getFile(buildPath(i)) + " already exist.", ILogMsg.LogType.FatalError);
          try {
            fDbDriver.kill();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
          throw LogMgr.newException("Datas corrupted : blob index out of synch : " + getFile(buildPath(i)) + " already exist.", ILogMsg.LogType.FatalError);
        }
      }
    }
  }

  protected void computeRootPath() throws IOException {
    String vRootPath = getRootPath();
    final IStorage vStorage = fDbDriver.getStorage();
    // Local storage resolves variables with its own parser. Other storages map STORAGE_NAME to the
    // storage name, then fall back to system properties and then to environment variables.
    if (vStorage instanceof OStorageLocal) {
      if (vRootPath == null)
        vRootPath = sDefaultRootPathIfLocalStorage;
      vRootPath = ((OStorageLocal) vStorage).getVariableParser().resolveVariables(vRootPath);
    } else {
      if (vRootPath == null)
        vRootPath = sDefaultRootPathIfMemoryStorage;
      // substitute
      vRootPath = OVariableParser.resolveVariables(vRootPath, "${", "}", new OVariableParserListener() {
        @Override
        public String resolve(String iVariable) {
          if (iVariable.equals(STORAGE_NAME))
            return vStorage.getName();
          final String resolved = System.getProperty(iVariable);
          return resolved != null ? resolved : System.getenv(iVariable);
        }
      });
    }
    // The canonical form resolves relative segments and links, so equivalent root paths give the
    // same File.
    fRoot = new File(vRootPath).getCanonicalFile();
  }

  /**
   * Returns how many files in the tree were left undeleted; the directory itself is removed only
   * when that count is zero.
   */
  protected int deleteDir(File pDir) {
    int vNotDeletedFiles = 0;

    if (pDir.exists() && pDir.isDirectory()) {
      for (File vFile : pDir.listFiles()) {
        if (vFile.isDirectory())
          vNotDeletedFiles += deleteDir(vFile);
        else {
          if (!vFile.delete()) {
            vNotDeletedFiles++;
          }
        }
      }
      if (vNotDeletedFiles == 0)
        pDir.delete();
    }
    return vNotDeletedFiles;
  }

  protected String newPath() {
    long vNewId = newPathId();
    return buildPath(vNewId);
  }

  protected synchronized long newPathId() {
    // Reserves ids in blocks of 64. When the in-memory id reaches the persisted bound, the bound
    // is raised by 64 and written at offset 1, after the version byte. Starting from 0/0, it
    // writes 64 and returns 0; ids 1 to 63 need no write; at 64 it writes 128.
    if (fPathId == fSerializedPathId) {
      try {
        long vWewId = fSerializedPathId + 64;
        fMeta.seek(1);
        fMeta.writeLong(vWewId);
        fSerializedPathId = vWewId;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    // The post-increment returns the current id, then advances it.
    long vNewId = fPathId++;
    return vNewId;
  }

  @Override
  protected ValueTree<BlobIndexKey, BlobIndexValue> getValueTree() {
    return super.getValueTree();
  }

  protected IDbDriver getDbDriver() {
    return fDbDriver;
  }

  /**
   * Reads a metadata file named by the first argument and prints the stored id and the path that
   * buildPath derives from it.
   */
  public static void main(String[] pArgs) {
    try {
      String vPath = pArgs.length > 0 ? pArgs[0] : null;
      if (vPath == null)
        vPath = "D:/temp/~blobsMetaAfterImport";
      File vF = new File(vPath);
      RandomAccessFile vMeta = new RandomAccessFile(vF, "rwd");
      try {
        int vVersion = vMeta.read();
        if (vVersion != META_VERSION)
          throw LogMgr.newException("Unknown blob version ");
        long vIdx = vMeta.readLong();
        System.out.println("Index long = " + vIdx);
        System.out.println("Path = " + buildPath(vIdx));
      } finally {
        vMeta.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
