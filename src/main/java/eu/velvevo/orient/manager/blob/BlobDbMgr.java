/*
 * Keeps a reference-counted, content-deduplicated blob store on top of a BlobStMgr. A BlobBuilder
 * writes a new blob to a fresh file while hashing it. On close, the digest is looked up first in
 * the pending transaction deltas and then in the shared index tree, and a matching blob replaces
 * the new path. Otherwise the path waits in fNewBlobs. incrementRef and decrementRef change the
 * index at once under the exclusive tree lock or, inside a transaction, record signed deltas that
 * onTxCommit merges. Blobs still unreferenced at commit, rollback or close are trashed.
 */
package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.serialization.OBase64Utils;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStManager;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.DbListenerAbstract;
import eu.velvevo.orient.utils.MVRBTreeStorageLazySave;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class BlobDbMgr extends DbListenerAbstract implements IBlobDbMgr, ICheckManagerAdapter, IRebuildManagerAdapter {

  /**
   * Name passed to MessageDigest.getInstance for every new blob; index keys are the digests it
   * yields, so digests from another algorithm would not match keys already stored and dedupe would
   * stop finding existing blobs.
   */
  public static String sDigestAlogorithm = "SHA-256";

  /**
   * Single-use builder: getOutputStream creates the file on its first call and returns the same
   * stream afterwards. Path and digest become readable only once that stream is closed, and by
   * then the path may point to an older identical blob.
   */
  public class BlobBuilder implements IBlobBuilder {
    protected BlobOutput fOutput;
    protected String fBlobPath;
    protected byte[] fBlobDigest;
    
    /**
     * Hashes every byte written to the blob file so that the digest is ready in close, where
     * deduplication happens.
     */
    public class BlobOutput extends DigestOutputStream {
      protected boolean fIsClosed = false;
      public BlobOutput(OutputStream pOut, MessageDigest pMd) {
        super(pOut, pMd);
      }
      
      @Override
      public void close() throws IOException {
        super.close();
        // The digest is only complete once every byte has gone through the stream, so it is read
        // after super.close(). Reading it also resets the digest.
        fBlobDigest = getMessageDigest().digest();
        getMessageDigest().reset();
        fIsClosed = true;
        final BlobIndexKey vKey = new BlobIndexKey(fBlobDigest);
        // The transaction's own pending entries are searched first, without any lock; the shared
        // tree is read under the database lock only when they hold no match. A blob matched
        // nowhere is recorded in fNewBlobs, so it gets trashed later unless a ref is added.
        if(!dedupe(vKey, fTransactionEntries)) {
          fDatabase.callInLock(new Callable<Void> () {
            @Override
            public Void call() throws Exception {
              MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireSharedTree();
              try {
                if(!dedupe(vKey, vTree)) fNewBlobs.add(fBlobPath);
              } finally {
                fStManager.releaseSharedTree();
              }
              return null;
            }
          }, false);
        }
      }
      
      /**
       * Walks the chain of paths stored under one digest. With digest-only dedupe the first entry
       * wins; otherwise each path is compared byte by byte until one matches. On a match the
       * storage manager gets the new and the existing path, and fBlobPath switches to the existing
       * one, so getBlobPath returns the older blob. A null map (no transaction entries yet) counts
       * as no match.
       */
      protected boolean dedupe(BlobIndexKey pKey, Map<BlobIndexKey, BlobIndexValue> pMap) {
        if(pMap == null) return false;
        BlobIndexValue vEntryValue = pMap.get(pKey);
        while(vEntryValue != null) {
          if (fStManager.isCheckOnlyDigestOnDedupe()) {
            fStManager.dedupeBlobs(fBlobPath, vEntryValue.getPath());
            fBlobPath = vEntryValue.getPath();
            return true;
          }
          if (isBlobEquals(vEntryValue.getPath(), fBlobPath)) {
            fStManager.dedupeBlobs(fBlobPath, vEntryValue.getPath());
            fBlobPath = vEntryValue.getPath();
            return true;
          }
          vEntryValue = vEntryValue.fNext;
        }
        return false;
      }
      
      /**
       * Unequal file lengths return false at once; otherwise both files are read in 64k chunks.
       * Because read may return fewer bytes than asked, the buffer holding fewer bytes is topped
       * up until both counts agree, and only then is that prefix compared. Example: first reads of
       * 8192 and 65536 bytes lead to further reads into the first buffer until it also holds
       * 65536. The loop stops when both reads return -1, or after the first chunk when it already
       * covers the whole length.
       */
      protected boolean isBlobEquals(String pPath1, String pPath2) {
        try {
          File vF1 = fStManager.getFile(pPath1);
          File vF2 = fStManager.getFile(pPath2);
          long vLen = vF1.length();
          if(vLen != vF2.length()) return false;
          byte[] vB1 = PoolBuffers.popBytes64k();
          byte[] vB2 = PoolBuffers.popBytes64k();
          InputStream vI1 = new FileInputStream(vF1);
          try {
            InputStream vI2 = new FileInputStream(vF2);
            try {
              int vRead1 = vI1.read(vB1);
              int vRead2 = vI2.read(vB2);
              do {
                if(vRead1 == vRead2) {
                  for(int i=0; i<vRead1; i++) {
                    if(vB1[i] != vB2[i]) return false;
                  }
                  if(vRead1 < 0 || vRead1 == vLen) {
                    vRead1 = -1;
                    vRead2 = -1;
                  } else {
                    vRead1 = vI1.read(vB1);
                    vRead2 = vI2.read(vB2);
                  }
                } else {
                  if(vRead1 < vRead2) {
                    if(vRead1 < 0) return false;
                    int vN = vI1.read(vB1, vRead1, vB1.length - vRead1);
                    if(vN < 0) return false;
                    vRead1 += vN;
                  } else {
                    if(vRead2 < 0) return false;
                    int vN = vI2.read(vB2, vRead2, vB2.length - vRead2);
                    if(vN < 0) return false;
                    vRead2 += vN;
                  }
                }
              } while(vRead1 >= 0 || vRead2 >= 0);
            } finally {
              vI2.close();
            }
          } finally {
            vI1.close();
          }
          PoolBuffers.freeBytes(vB1);
          PoolBuffers.freeBytes(vB2);
        } catch (Exception e) {
          // I/O errors leave as unchecked exceptions, so close() of the output fails instead of
          // treating the files as different.
          throw TunneledException.wrap(e);
        }
        return true;
      }
      
      public boolean isClosed() {
        return fIsClosed;
      }
    }

    @Override
    public OutputStream getOutputStream() {
      // The file is created only once per builder; later calls return the same stream, even after
      // it is closed.
      if (fOutput == null) {
        fBlobPath = fStManager.newPath();
        boolean vRetry = false;
        while (true) {
          File vFile;
          try {
            vFile = fStManager.getFile(fBlobPath);
            // Missing parent directories are created before the empty file so that new paths may
            // point into directories that do not exist yet.
            File vParent = vFile.getParentFile();
            if (!vParent.isDirectory())
              vParent.mkdirs();
            vFile.createNewFile();
            MessageDigest vMd = MessageDigest.getInstance(sDigestAlogorithm);
            fOutput = new BlobOutput(new FileOutputStream(vFile), vMd);
            break;
          } catch (IOException e) {
            // Only the first "Too many open files" failure is retried: a GC run and a 500 ms pause
            // come before one more attempt with the same path. A second failure, or any other
            // IOException, is rethrown unchecked.
            if (!vRetry && e.getMessage().startsWith("Too many open files")) {
               System.gc();
              try {
                Thread.sleep(500);
              } catch (Exception ee) {
              }
              LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
              vRetry = true;
            } else
              throw TunneledException.wrap(e);
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
      }
      return fOutput;
    }

    @Override
    public String getBlobPath() {
      // Valid only after close, because dedupe on close may replace the path.
      if (fOutput != null && fOutput.isClosed())
        return fBlobPath;
      throw LogMgr.newException("Blob path can't be read before the stream filled and closed.");
    }

    @Override
    public byte[] getBlobDigest() {
      // The digest is set in BlobOutput.close, so it is likewise unavailable before the stream is
      // closed.
      if (fOutput != null && fOutput.isClosed())
        return fBlobDigest;
      throw LogMgr.newException("Blob path can't be read before the stream filled and closed.");
    }
  }

  protected BlobStMgr fStManager;
  protected IDatabase fDatabase;
  /**
   * Signed ref deltas of the current transaction, keyed by digest and chained by path. The map is
   * created lazily, merged into the tree by onTxCommit and dropped on commit or rollback; null
   * means no deltas yet.
   */
  protected Map<BlobIndexKey, BlobIndexValue> fTransactionEntries;
  /**
   * Paths of blobs written and matched to no existing blob that have no ref yet. The first ref
   * added by incrementRef or by a commit removes a path, and garbageNewBlobs trashes whatever
   * remains.
   */
  protected Set<String> fNewBlobs = new HashSet<String>();

  public BlobDbMgr(BlobStMgr pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    // Registering as a listener is what routes the transaction and close callbacks below to this
    // manager.
    fDatabase.registerListener(this);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only the check and rebuild adapters are offered; any other interface yields null.
    if (pInterface == ICheckManagerAdapter.class)
      return (T) this;
    if (pInterface == IRebuildManagerAdapter.class)
      return (T) this;
    return null;
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public IStManager getStorageManager() {
    return fStManager;
  }

  @Override
  public InputStream getInputStream(String pBlobPath) throws IOException {
    return fStManager.getInputStream(pBlobPath);
  }

  @Override
  public long getLength(String pBlobPath) {
    return fStManager.getLength(pBlobPath);
  }

  public File getFile(String pPath) {
    return fStManager.getFile(pPath);
  }

  @Override
  public IBlobBuilder newBlob() throws IOException {
    return new BlobBuilder();
  }

  @Override
  public void incrementRef(final String pPath, final byte[] pDigest) {
    final BlobIndexKey vKey = new BlobIndexKey(pDigest);
    // Inside a transaction only the delta is recorded, and the index tree is left untouched until
    // commit. Outside a transaction the tree is changed at once under the exclusive lock.
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null)
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null)
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      else
        vPathValue.incrementRef();
    } else {
      MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireExclusiveTree();
      try {
        BlobIndexValue vRootValue = vTree.get(vKey);
        BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
        if (vPathValue == null) {
          if (!fNewBlobs.remove(pPath))
            // not a new blob: it may be in trash, restore it
            fStManager.untrashBlob(pPath);
          // The new value is prepended, so paths sharing a digest form a chain headed by the
          // latest one.
          vTree.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
        } else {
          vPathValue.incrementRef();
          // The root is put back after its path entry changed in place, as in the other branches,
          // before lazySave.
          vTree.put(vKey, vRootValue);
        }
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  @Override
  public void decrementRef(final String pPath, final byte[] pDigest) {
    final BlobIndexKey vKey = new BlobIndexKey(pDigest);
    // Inside a transaction a path not yet in the chain gets a -1 delta, so a chain entry may hold
    // a negative count until commit applies it.
    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null)
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null)
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, -1, vRootValue));
      else
        vPathValue.decrementRef();
    } else {
      MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireExclusiveTree();
      try {
        BlobIndexValue vRootValue = vTree.get(vKey);
        BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
        if (vPathValue == null) {
          // No entry for this path: recreate it with one ref
          vTree.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
        } else if (vPathValue.decrementRef() <= 0) {
          vRootValue = vRootValue.removePath(pPath);
          if (vRootValue == null) {
            vTree.remove(vKey);
          } else {
            vTree.put(vKey, vRootValue);
          }
          fStManager.trashBlob(vPathValue.getPath());
        } else {
          vTree.put(vKey, vRootValue);
        }
        vTree.lazySave();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
  }

  /**
   * Applies each recorded delta to the committed tree under the exclusive lock, then forgets the
   * deltas and trashes unreferenced new blobs. Deltas that cancel out, such as one increment and
   * one decrement of the same path, give offset 0 and change nothing; if that path was new it
   * stays in fNewBlobs and is trashed.
   */
  protected void onTxCommit() {
    if (fTransactionEntries != null) {
      MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireExclusiveTree();
      try {
        for (Map.Entry<BlobIndexKey, BlobIndexValue> vEntry : fTransactionEntries.entrySet()) {
          BlobIndexKey vKey = vEntry.getKey();
          BlobIndexValue vTransRootValue = vEntry.getValue();
          BlobIndexValue vCommitedRootValue = vTree.get(vKey);
          BlobIndexValue vTransPathValue = vTransRootValue;
          while (vTransPathValue != null) {
            BlobIndexValue vCommitedPathValue = vCommitedRootValue != null ? vCommitedRootValue.searchPath(vTransPathValue.getPath()) : null;
            // Net change for this path over the whole transaction, e.g. +2 after two increments.
            int vOffset = vTransPathValue.getRefCounter();
            if (vOffset > 0) {
              if (vCommitedPathValue == null) {
                // blob creation or reactivation -> untrash at commit
                if (!fNewBlobs.remove(vTransPathValue.getPath()))
                  // not a new blob: it may be in trash, restore it
                  fStManager.untrashBlob(vTransPathValue.getPath());
                vCommitedRootValue = new BlobIndexValue(vTransPathValue.getPath(), vOffset, vCommitedRootValue);
              } else
                vCommitedPathValue.addToRefCounter(vOffset);
            } else if (vOffset < 0) {
              // A negative delta for a path absent from the index is only logged; no negative
              // count is stored.
              if (vCommitedPathValue == null) {
                LogMgr.publishTrace("Decremented blob ref without commited entries ? path : %s", ILogMsg.LogType.Warning, vTransPathValue.getPath());
              } else if (vCommitedPathValue.addToRefCounter(vOffset) <= 0) {
                vCommitedRootValue = vCommitedRootValue.removePath(vCommitedPathValue.getPath());
                fStManager.trashBlob(vCommitedPathValue.getPath());
              }
            }
            vTransPathValue = vTransPathValue.getNext();
          }
          // A digest whose last path was removed loses its key; otherwise the updated root is
          // written back.
          if (vCommitedRootValue != null) {
            vTree.put(vKey, vCommitedRootValue);
          } else {
            vTree.remove(vKey);
          }
        }
        vTree.lazySave();
        fTransactionEntries.clear();
      } finally {
        fStManager.releaseExclusiveTree();
      }
    }
    // Nulled even when there were no deltas, so the next transaction builds a new map.
    // garbageNewBlobs must run after the merge, because the merge is what removes the paths that
    // gained refs.
    fTransactionEntries = null;
    garbageNewBlobs();
  }

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {
    // Pending deltas are dropped, and blobs written since that never got a committed ref are
    // trashed.
    fTransactionEntries = null;
    garbageNewBlobs();
  }

  @Override
  public void onBeforeTxBegin(ODatabase pDatabase) {
  }

  @Override
  public void onClose(ODatabase pDatabase) {
    // Blobs still unreferenced when the database closes are trashed.
    garbageNewBlobs();
  }

  protected void garbageNewBlobs() {
    if (fNewBlobs.size() == 0)
      return;
    for (String vPath : fNewBlobs) {
      fStManager.trashBlob(vPath);
    }
    fNewBlobs.clear();
  }

  ////////////////////////INTEGRITY AND REBUILD CHECK OF THE INDEX///////////////////////

  @Override
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    // In the preCheckManagers stage an empty sorted map is installed for checkIncrementRef to
    // fill. In any later stage that map is compared with the stored index.
    if (pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.preCheckManagers) {
      pCheckProcess.getCurrentDatas().put(this, new TreeMap<BlobIndexKey, BlobIndexValue>());
    } else {
      Appendable vReport = pCheckProcess.getReport();
      TreeMap<BlobIndexKey, BlobIndexValue> vTreeInMem = (TreeMap<BlobIndexKey, BlobIndexValue>) pCheckProcess.getCurrentDatas().get(this);
      MVRBTreeStorageLazySave<BlobIndexKey, BlobIndexValue> vTree = fStManager.acquireSharedTree();
      try {
        Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vItInMem = vTreeInMem.entrySet().iterator();
        Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vIt = vTree.entrySet().iterator();
        Map.Entry<BlobIndexKey, BlobIndexValue> vEntryInMem = null;
        Map.Entry<BlobIndexKey, BlobIndexValue> vEntry = null;
        // Merge walk over two key-ordered sequences, which needs both maps to iterate in ascending
        // compareTo order. vEntryInMem and vEntry hold the current unconsumed entry of each side.
        // The side with the smaller key is reported and advanced; equal keys are compared and both
        // sides advance.
        while (vEntryInMem != null || vItInMem.hasNext()) {
          if (vEntryInMem == null)
            vEntryInMem = vItInMem.next();
          // Once the stored index is exhausted, each remaining in-memory entry is reported as
          // missing from the index, with a further line when its file is absent.
          if (vEntry == null && !vIt.hasNext()) {
            for (BlobIndexValue vVal = vEntryInMem.getValue(); vVal != null; vVal = vVal.fNext) {
              try {
                vReport.append("BlobRef missing in current index : '").append(vVal.getPath()).append("'\n");
                if(!getFile(vVal.getPath()).isFile()) {
                  vReport.append("Blob missing : '").append(vVal.getPath()).append("'\n");
                }
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vEntryInMem = null;
          } else {
            if (vEntry == null)
              vEntry = vIt.next();
            int vCompare = vEntryInMem.getKey().compareTo(vEntry.getKey());
            if (vCompare == 0) {
              // match, but verify if some parts are different (check logic checkIncrementRef)
              BlobIndexValue vValInMem = vEntryInMem.getValue();
              BlobIndexValue vVal = vEntry.getValue();
              // Only single-path chains are compared; when either side has several paths, both
              // path lists are just written out.
              if (vValInMem.countPaths() == 1 && vVal.countPaths() == 1) {
                // single path
                if (!vValInMem.getPath().equals(vVal.getPath())) {
                  try {
                    vReport.append("BlobRef digest and path are not in synch. In mem path : '").append(vValInMem.getPath()).append("' stored path : '")
                        .append(vVal.getPath()).append("' in mem digest : '").append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fMd5))
                        .append("' stored digest : '").append(OBase64Utils.encodeBytes(vEntry.getKey().fMd5)).append("'\n");
                  } catch (Exception e) {
                    LogMgr.publishException(e);
                  }
                } else {
                  if (vValInMem.getRefCounter() != vVal.getRefCounter()) {
                    try {
                      vReport.append("BlobRef counter stored : ").append(Integer.toString(vVal.getRefCounter())).append(" - inMem : ")
                          .append(Integer.toString(vValInMem.getRefCounter())).append(" for path : '").append(vVal.getPath()).append("'\n");
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                  if(!getFile(vValInMem.getPath()).isFile()) {
                    try {
                      vReport.append("Blob missing : '").append(vVal.getPath()).append("'\n");
                    } catch (Exception e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
              } else {
                try {
                  // multiple paths are only listed, not compared
                  vReport.append("BlobRef : multiple paths for the same digest (check not implemented): '").append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fMd5)).append("'");
                  vReport.append(" inMem:");
                  while (vValInMem != null) {
                    vReport.append(" ").append(vValInMem.getPath());
                    vValInMem = vValInMem.getNext();
                  }
                  vReport.append(" - inIndex:");
                  while (vVal != null) {
                    vReport.append(" ").append(vVal.getPath());
                    vVal = vVal.getNext();
                  }
                  vReport.append("\n");
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
              vEntry = null;
              vEntryInMem = null;
            } else if (vCompare < 0) {
              for (BlobIndexValue vVal = vEntryInMem.getValue(); vVal != null; vVal = vVal.fNext) {
                try {
                  vReport.append("BlobRef missing in current index : ").append(vVal.getPath()).append("\n");
                  if(!getFile(vVal.getPath()).isFile()) {
                    vReport.append("Blob missing : '").append(vVal.getPath()).append("'\n");
                  }
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
              vEntryInMem = null;
            } else {
              for (BlobIndexValue vVal = vEntry.getValue(); vVal != null; vVal = vVal.fNext) {
                try {
                  vReport.append("BlobRef in current index nether used : '").append(vVal.getPath()).append("'\n");
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
              vEntry = null;
            }
          }
        }
      } finally {
        fStManager.releaseSharedTree();
      }
    }
  }

  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    // Only the prepareManagers stage acts: the index is cleared so a rebuild can refill it. If
    // clearing throws, the failure is logged and clearIndex is called again with true.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareManagers) {
      try {
        fStManager.clearIndex(false);
      } catch (RuntimeException e) {
        LogMgr.publishException(e, "Blob index corrupted. A new index will be created : "+getName());
        fStManager.clearIndex(true);
      }
    }
  }

  /**
   * Mirrors incrementRef for the check: each reference found adds one to the path's count in the
   * map installed at preCheckManagers, so it must be called after that stage.
   */
  public void checkIncrementRef(CheckDb pCheckProcess, String pPath, byte[] pDigest) {
    TreeMap<BlobIndexKey, BlobIndexValue> vTree = (TreeMap<BlobIndexKey, BlobIndexValue>) pCheckProcess.getCurrentDatas().get(this);
    BlobIndexKey vKey = new BlobIndexKey(pDigest);
    BlobIndexValue vRootValue = vTree.get(vKey);
    BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
    if (vPathValue == null) {
      vTree.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
    } else {
      vPathValue.incrementRef();
    }
  }

}
