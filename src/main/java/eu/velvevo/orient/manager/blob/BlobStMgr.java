/*
 * Stores blob files in a directory tree and keeps an index from a digest key to a BlobIndexValue,
 * with one BlobDbMgr per database that is told about each storage commit. The root, a meta file
 * and a trash task are set up lazily by initManager on the first createDbManager, onCreate or
 * onDelete call. They are torn down by onDelete or at driver close, after which the next call
 * initialises again. New paths come from a counter persisted in blocks of 64, and removed blobs
 * wait in four rotating trash lists emptied by a daemon task.
 */
package eu.velvevo.orient.manager.blob;

import com.orientechnologies.common.log.OLogManager;
import com.orientechnologies.common.parser.OVariableParser;
import com.orientechnologies.common.parser.OVariableParserListener;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.IndexStMgrAbstract;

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

/**
 * Manager de gestion des Blobs.
 * 
 * Les fichiers sont stockées dans une arborescence dédiée. L'index a pour clé le digest du fichier et pour valeur son path dans l'arborescence.
 */
public class BlobStMgr extends IndexStMgrAbstract<BlobIndexKey, BlobIndexValue> implements IDbLifeCycleListener, IStorageTxListener, Runnable {

  /**
   * Used when no root path is set; the variables are resolved in initManager.
   */
  public static String sDefaultRootPathIfLocalStorage = "${STORAGE_PATH}/blobs";
  public static String sDefaultRootPathIfMemoryStorage = "${java.io.tmpdir}/odb/${STORAGE_NAME}/blobs";

  /**
   * Read only when the trash task is scheduled, so a change affects only managers initialised
   * afterwards.
   */
  public static long sTrashCycleDelayInSec = 30;

  protected static final String STORAGE_NAME = "STORAGE_NAME";

  /**
   * Kept in the blob root: one version byte followed by a long holding the highest reserved path
   * id.
   */
  protected static final String META_FILENAME = "~blobsMeta";
  protected static final byte META_VERSION = 1;

  protected static final char[] BASECHARS = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
      'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

  protected static final int DELETE_MAX_RETRIES = 20;
  protected static final int DELETE_WAIT_TIME = 200;

  protected String fRootPath;
  protected File fRoot;
  protected File fMetaFile;
  protected RandomAccessFile fMeta;
  protected long fPathId = 0;
  /**
   * Ids below this bound are already covered by the meta file and can be handed out without
   * touching disk.
   */
  protected long fSerializedPathId = 0;

  /**
   * Four rotating lists: fCurrentFilesToTrash indexes the one receiving new paths, and run empties
   * the list after it.
   */
  protected ArrayList<String>[] fFilesToTrash;
  protected int fCurrentFilesToTrash;
  protected boolean fDeleteBlobsLocked = false;
  protected ScheduledExecutorService fTrashExecutor;
  protected ScheduledFuture<?> fTrashFuture;

  public BlobStMgr(IDbDriver pDbDriver) {
    super("blobManager", pDbDriver, BlobIndexKey.SERIALIZER, BlobIndexValue.SERIALIZER, "blobManager");
    fFilesToTrash = new ArrayList[4];
    for (int i = 0; i < fFilesToTrash.length; i++) {
      fFilesToTrash[i] = new ArrayList<String>();
    }
    fCurrentFilesToTrash = 0;
    fDbDriver.registerDbLifeCycleListener(this);
    fDbDriver.registerStorageTxListener(this);
  }

  @Override
  public synchronized IDbManager createDbManager(IDatabase pDb) {
    if (fRoot == null) {
      initManager();
    }
    return new BlobDbMgr(this, pDb);
  }

  public String getRootPath() {
    return fRootPath;
  }

  public synchronized void setRootPath(String pRootPath) {
    // The root is fixed once initManager has run, so the path must be set before the first
    // createDbManager, onCreate or onDelete call.
    if (fRoot != null) throw LogMgr.newException("BlobStManager already inited. Change root path is not allowed.");
    fRootPath = pRootPath;
  }

  protected File getFile(String pPath) {
    return new File(fRoot, pPath);
  }

  protected InputStream getInputStream(String pBlobPath) throws IOException {
    File vFile = getFile(pBlobPath);
    if (vFile == null) return null;
    boolean vRetry = false;
    while (true) {
      try {
        return new FileInputStream(vFile);
      } catch (FileNotFoundException e) {
        // Retries exactly once, after a collection and a 500 ms pause, so unreachable streams can
        // release their descriptors; a second failure or any other error is thrown.
        if (!vRetry && e.getMessage().endsWith(" (Too many open files)")) {
          System.gc();
          try {
            Thread.sleep(500);
          } catch (Exception ee) {}
          LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
          vRetry = true;
        } else {
          throw e;
        }
      }
    }
  }

  protected long getLength(String pBlobPath) {
    File vFile = getFile(pBlobPath);
    return vFile != null ? vFile.length() : 0;
  }

  @Override
  public synchronized void onCreate(ODatabase pDatabase) {
    if (fRoot == null) {
      initManager();
    }
  }

  @Override
  public synchronized void onDelete(ODatabase pDatabase) {
    if (fRoot == null) {
      initManager();
    }
    if (fRoot != null) {
      if (fMeta != null) {
        // On force la fermeture du meta file
        try {
          fMeta.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        fMeta = null;
      }
      // On delete de fichiers des blobs
      for (int i = 0; i < DELETE_MAX_RETRIES; i++) {
        // deleteDir reports the files it could not remove. Up to 20 attempts are made 200 ms
        // apart, collecting garbage in between so lingering streams release their files; anything
        // still locked after that stays on disk.
        if (deleteDir(fRoot) == 0) {
          break;
        }
        try {
          OLogManager.instance().debug(this,
              "Can't delete blob files because are locked by the OrientDB process yet: waiting a %d ms and retry %d/%d...", DELETE_WAIT_TIME, i,
              DELETE_MAX_RETRIES);
          System.gc();
          Thread.sleep(DELETE_WAIT_TIME);
        } catch (InterruptedException ignore) {}
      }
    }
    if (fTrashExecutor != null) {
      fTrashFuture.cancel(true);
      fTrashExecutor.shutdownNow();
      fTrashFuture = null;
      fTrashExecutor = null;
    }
    // Clearing fRoot makes the next createDbManager or onCreate run initManager again.
    fRoot = null;
    fMetaFile = null;
    fPathId = 0;
  }

  @Override
  public synchronized void onBeforeCloseDriver() {
    super.onBeforeCloseDriver();
    if (fRoot != null) {
      // The task is stopped before trashAll, so every pending path, whatever its age, is deleted
      // now.
      fTrashFuture.cancel(true);
      fTrashExecutor.shutdownNow();
      fTrashFuture = null;
      fTrashExecutor = null;
      trashAll();
      // On close le fichier meta défitivement.
      if (fMeta != null) {
        // On force la fermeture du meta file
        try {
          fMeta.close();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
        fMeta = null;
      }
      fRoot = null;
      fMetaFile = null;
      fPathId = 0;
    }
  }

  @Override
  public void onStartStorageCommit(OTransaction pTx) {
    // Rien à faire : le traitement est fait dans onEndStorageCommit.
  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    IDatabase vDb = (IDatabase) pTx.getDatabase();
    // Only a manager the database already has is notified; none is created for a commit.
    BlobDbMgr vDbMgr = (BlobDbMgr) vDb.getManagerIfExist(getName());
    if (vDbMgr != null) {
      vDbMgr.onTxCommit();
    }
  }

  public boolean isCheckOnlyDigestOnDedupe() {
    return true;
  }


  /**
   * While locked, run skips its cycles and trashBlobNow queues paths instead of deleting them.
   */
  public void lockDeleteBlobs() {
    fDeleteBlobsLocked = true;
  }

  public void unlockDeleteBlobs() {
    fDeleteBlobsLocked = false;
  }

  public boolean isDeleteBlobsLocked() {
    return fDeleteBlobsLocked;
  }

  /**
   * The strict manager only removes the duplicate file; the kept path is left as it is.
   */
  protected void dedupeBlobs(String pPathToRemove, String pPathToKeep) {
    trashBlobNow(pPathToRemove);
  }

  /**
   * Deferred delete: the file goes in the run cycle that empties this list, unless untrashBlob
   * takes the path back first.
   */
  protected synchronized void trashBlob(String pBlobPath) {
    fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
  }

  protected synchronized void trashBlobNow(String pBlobPath) {
    if (fDeleteBlobsLocked) {
      fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
    } else {
      File vFile = getFile(pBlobPath);
      vFile.delete();
    }
  }

  protected synchronized void untrashBlob(String pPath) {
    for (List<String> vList : fFilesToTrash) {
      if (vList.remove(pPath)) break;
    }
  }

  /**
   * Deletes every queued path without emptying the lists; the caller must hold this manager's
   * monitor.
   */
  protected void trashAll() {
    assert Thread.holdsLock(this);
    for (List<String> vList : fFilesToTrash) {
      for (String vPath : vList) {
        File vFile = getFile(vPath);
        vFile.delete();
      }
    }
  }

  @Override
  public synchronized void run() {
    try {
      if (fDeleteBlobsLocked) {
        return;
      }

      // Target is the list after the current one, wrapping 3 to 0. A path queued in list 0 is
      // deleted four runs after list 0 became current, so it waits three to four cycles: about 90
      // to 120 s with the default delay.
      int vListToCleanup = (fCurrentFilesToTrash == fFilesToTrash.length - 1 ? 0 : fCurrentFilesToTrash + 1);
      if (fFilesToTrash[vListToCleanup].size() > 0) {
        for (String vPath : fFilesToTrash[vListToCleanup]) {
          File vFile = getFile(vPath);
          vFile.delete();
        }
        // Large lists are replaced rather than cleared, so their grown backing array can be
        // released.
        if (fFilesToTrash[vListToCleanup].size() > 64) {
          fFilesToTrash[vListToCleanup] = new ArrayList<String>();
        } else {
          fFilesToTrash[vListToCleanup].clear();
        }
      }
      fCurrentFilesToTrash = vListToCleanup;
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  protected void initManager() {
    assert Thread.holdsLock(this);
    String vRootPath = getRootPath();
    final IStorage vStorage = fDbDriver.getStorage();
    // Local storage resolves variables with its own parser. Any other storage maps STORAGE_NAME to
    // the storage name and other names to a system property, then to an environment variable.
    if (vStorage instanceof OStorageLocal) {
      if (vRootPath == null) vRootPath = sDefaultRootPathIfLocalStorage;
      vRootPath = ((OStorageLocal) vStorage).getVariableParser().resolveVariables(vRootPath);
    } else {
      if (vRootPath == null) vRootPath = sDefaultRootPathIfMemoryStorage;
      vRootPath = OVariableParser.resolveVariables(vRootPath, "${", "}", new OVariableParserListener() {
        @Override
        public String resolve(String iVariable) {
          if (iVariable.equals(STORAGE_NAME)) return vStorage.getName();
          String resolved = System.getProperty(iVariable);
          return resolved == null ? System.getenv(iVariable) : resolved;
        }
      });
    }
    try {
      fRoot = new File(vRootPath).getCanonicalFile();
      if (!fRoot.isDirectory()) fRoot.mkdirs();
      fMetaFile = new File(fRoot, META_FILENAME);
      // A new meta file starts with the version byte and id 0. An existing one must carry
      // META_VERSION, and its stored bound becomes the next id, skipping ids reserved but never
      // used. Mode rwd writes each content update synchronously.
      if (!fMetaFile.isFile()) {
        fPathId = 0;
        fSerializedPathId = 0;
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        fMeta.write(META_VERSION);
        fMeta.writeLong(fPathId);
      } else {
        fMeta = new RandomAccessFile(fMetaFile, "rwd");
        int vVersion = fMeta.read();
        if (vVersion != META_VERSION) throw LogMgr.newException("Unknown blob version : %s defined in %s", Integer.toString(vVersion), fMetaFile.getCanonicalPath());
        fPathId = fMeta.readLong();
        fSerializedPathId = fPathId;
      }
    } catch (Exception e) {
      throw new TunneledException(e);
    }

    // Uses a single daemon thread named after the driver. The first run comes after one full
    // delay, then runs follow at a fixed delay.
    fTrashExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable pRunnable) {
        Thread vThread = new Thread(pRunnable, "BlobStMgr-" + fDbDriver.getName());
        if (!vThread.isDaemon()) vThread.setDaemon(true);
        return vThread;
      }
    });
    fTrashFuture = fTrashExecutor.scheduleWithFixedDelay(this, sTrashCycleDelayInSec, sTrashCycleDelayInSec, TimeUnit.SECONDS);
  }

  /**
   * Returns how many files could not be removed. A directory is removed only when that count is 0,
   * and a missing path counts as 0.
   */
  protected int deleteDir(File pDir) {
    int vNotDeletedFiles = 0;
    if (pDir.exists() && pDir.isDirectory()) {
      for (File vFile : pDir.listFiles()) {
        if (vFile.isDirectory()) {
          vNotDeletedFiles += deleteDir(vFile);
        } else {
          if (!vFile.delete()) {
            vNotDeletedFiles++;
          }
        }
      }
      if (vNotDeletedFiles == 0) {
        pDir.delete();
      }
    }
    return vNotDeletedFiles;
  }

  /**
   * Writes the id in base 26, least significant letter first, adding '/' after every second letter
   * when more remain. For example, 676 gives 'a', 'a', '/', 'b', producing "aa/b.b", and id 0
   * gives "a.b".
   */
  protected String newPath() {
    long vNewId = newPathId();
    StringBuilder vSb = new StringBuilder(16);
    int vBase = BASECHARS.length;
    int vOffset = 0;
    do {
      vSb.append(BASECHARS[(int) (vNewId % vBase)]);
      vNewId /= vBase;
      if (++vOffset % 2 == 0 && vNewId > 0) vSb.append('/');
    } while (vNewId > 0);
    vSb.append(".b");
    return vSb.toString();
  }

  /**
   * When the counter reaches the persisted bound, 64 more ids are reserved by rewriting the long
   * after the version byte. From a fresh file, id 0 writes 64 and id 64 writes 128. After a
   * restart, counting resumes at the stored bound, so no id is reused.
   */
  protected synchronized long newPathId() {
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
    long vNewId = fPathId++;
    return vNewId;
  }

}
