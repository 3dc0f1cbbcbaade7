/*
 * Stores blob files through a storage manager and keeps a persisted index from content digest to a
 * chain of per-path reference counts, where several paths can share one digest. A BlobBuilder
 * writes a new file while hashing it, and on close swaps in an existing equal blob where one is
 * found. incrementRef and decrementRef change counts at once outside a transaction; inside one
 * they collect deltas that onTxCommit merges into the stored tree and saves. Files written but not
 * yet referenced stay in fNewBlobs until a reference claims them or garbageNewBlobs trashes them
 * on commit, rollback or close. checkManager compares the stored index with one rebuilt by
 * checkIncrementRef during a database check.
 */
package eu.velvevo.orient.manager.blob.impl;

import com.orientechnologies.common.exception.OException;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.serialization.OBase64Utils;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckManagerAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.utils.DbListenerAbstract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Manages blobs stored on disk, indexed and deduplicated by content digest, with reference counting.
 */
public class BlobDbMgr extends DbListenerAbstract implements IBlobDbMgr, ICheckManagerAdapter {

  /**
   * Algorithm name read by both the shared thread-local digest and each builder's own digest, so
   * changing it after either has been created leaves them using different algorithms.
   */
  public static String sDigestAlogorithm = "SHA-256";

  /**
   * Reports the length for the configured algorithm through the calling thread's digest; 32 bytes
   * for SHA-256.
   */
  public static int getDigestLength() {
    return sMd.get().getDigestLength();
  }

  /**
   * One digest per thread, created on first use; a missing algorithm becomes an unchecked
   * OException thrown from get().
   */
  protected static ThreadLocal<MessageDigest> sMd = new ThreadLocal<MessageDigest>() {
    protected MessageDigest initialValue() {
      try {
        return MessageDigest.getInstance(sDigestAlogorithm);
      } catch (NoSuchAlgorithmException e) {
        throw new OException(e);
      }
    };
  };

  protected BlobStMgr fStManager;
  protected IDatabase fDatabase;
  /**
   * Digest to per-path deltas for the current transaction; null outside one and created lazily by
   * the first incrementRef or decrementRef inside it.
   */
  protected Map<BlobIndexKey, BlobIndexValue> fTransactionEntries;
  /**
   * Paths of blobs written by a builder that found no duplicate and that no reference has claimed
   * yet; every path left here is trashed by garbageNewBlobs.
   */
  protected Set<String> fNewBlobs = new HashSet<>();

  /**
   * Single-use writer for one blob: getOutputStream creates the file, the caller writes and closes
   * the stream, then reads the final path and digest.
   */
  public class BlobBuilder implements IBlobBuilder {
    /**
     * Hashes every byte as it is written, so the digest is ready at close without reading the file
     * again.
     */
    public class BlobOutput extends DigestOutputStream {
      protected boolean fIsClosed = false;
      public BlobOutput(OutputStream pOut, MessageDigest pMd) {
        super(pOut, pMd);
      }

      @Override
      public void close() throws IOException {
        // The file is closed before dedupe runs, so isBlobEquals compares the complete content on
        // disk.
        super.close();
        fBlobDigest = getMessageDigest().digest();
        getMessageDigest().reset();
        fIsClosed = true;
        // The digest of the written bytes becomes the lookup key; its path chain lists candidate
        // duplicates.
        final BlobIndexKey vKey = new BlobIndexKey(fBlobDigest);
        // Pending transaction entries are checked first, without the lock; a null map simply
        // yields no match.
        if (!dedupe(vKey, fTransactionEntries)) {
          // The persisted tree is searched under the database lock so concurrent builders and
          // reference updates see a consistent chain.
          fDatabase.callInLock(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              Map<BlobIndexKey, BlobIndexValue> vTree = fStManager.getValueTree().getPojo();
              if (!dedupe(vKey, vTree)) {
                // No stored blob matched, so the file stays as a new, unreferenced blob until
                // incrementRef or a commit claims it.
                fNewBlobs.add(fBlobPath);
              }
              return null;
            }
          }, false);
        }
      }
      /**
       * Walks the chain for this digest and stops at the first match, handing the new and existing
       * paths to dedupeBlobs and repointing fBlobPath at the existing path. Returns false for a
       * null map or when no path matches.
       */
      protected boolean dedupe(BlobIndexKey pKey, Map<BlobIndexKey, BlobIndexValue> pMap) {
        if (pMap == null) {
          return false;
        }
        BlobIndexValue vEntryValue = pMap.get(pKey);
        while (vEntryValue != null) {
          // When the storage manager trusts the digest alone, the first path in the chain is taken
          // without comparing bytes.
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
          vEntryValue = vEntryValue.getNext();
        }
        return false;
      }
      public boolean isClosed() {
        return fIsClosed;
      }

    }
    protected BlobOutput fOutput;
    protected String fBlobPath;
    protected byte[] fBlobDigest;

    /**
     * Creates the file only on the first call; later calls return the same stream. On "Too many
     * open files" it runs the GC, waits 500 ms and retries once; any other failure, or a second
     * one, is rethrown wrapped.
     */
    public OutputStream getOutputStream() {
      if (fOutput == null) {
        // The path is chosen once, before the retry loop, so a retry reuses it.
        fBlobPath = fStManager.newPath();
        boolean vRetry = false;
        for (;;) {
          try {
            final File vFile = fStManager.getFile(fBlobPath);
            final File vParent = vFile.getParentFile();
            if (!vParent.isDirectory()) {
              vParent.mkdirs();
            }
            // createNewFile returns false when the file already exists. With integrity checking
            // on, the database driver is killed and a fatal error is raised; with it off, the
            // FileOutputStream below writes over the existing file.
            if (!vFile.createNewFile() && fStManager.isCheckIntegrity()) {
              try {
                fStManager.getDbDriver().kill();
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
              LogMgr.publishException("Datas corrupted : blob already exist : " + vFile, ILogMsg.LogType.FatalError);
              throw LogMgr.newException("Datas corrupted : blob already exist : " + vFile, ILogMsg.LogType.FatalError);
            }
            // Each builder has its own digest, since one thread may have several builders open at
            // once.
            final MessageDigest vMd = MessageDigest.getInstance(sDigestAlogorithm);
            this.fOutput = new BlobOutput(new FileOutputStream(vFile), vMd);
            break;
          } catch (IOException e) {
            if (!vRetry && e.getMessage().startsWith("Too many open files")) {
              System.gc();
              try {
                Thread.sleep(500);
              } catch (Exception ee) {
                // interrupted : do nothing
              }
              LogMgr.publishException(e, "GC launched to cleanup opened files.", ILogMsg.LogType.Warning);
              vRetry = true;
            } else {
              throw TunneledException.wrap(e);
            }
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
        }
      }
      return this.fOutput;
    }

    /**
     * Valid only after the stream is closed, because dedupe may have replaced the written path
     * with an existing blob's path.
     */
    public String getBlobPath() {
      if (fOutput == null || !fOutput.isClosed()) {
        throw LogMgr.newException("Blob path can't be read before the stream filled and closed.");
      }
      return fBlobPath;
    }

    /**
     * The digest is set only in close, so reading it earlier would return null.
     */
    public byte[] getBlobDigest() {
      if (fOutput == null || !fOutput.isClosed()) {
        throw LogMgr.newException("Blob path can't be read before the stream filled and closed.");
      }
      return fBlobDigest;
    }
  }

  /**
   * Registering as listener is what makes onTxCommit, onAfterTxRollback and onClose run for this
   * database.
   */
  public BlobDbMgr(BlobStMgr pStManager, IDatabase pDatabase) {
    fStManager = pStManager;
    fDatabase = pDatabase;
    fDatabase.registerListener(this);
  }

  /**
   * Check requests are answered by this object and rebuild requests by the storage manager; any
   * other interface gives null.
   */
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == ICheckManagerAdapter.class) {
      return (T) this;
    } else if (pInterface == IRebuildManagerAdapter.class) {
      return (T) fStManager;
    } else {
      return null;
    }
  }

  @Override
  public String getName() {
    return fStManager.getName();
  }

  @Override
  public BlobStMgr getStorageManager() {
    return fStManager;
  }

  public InputStream getInputStream(String pPath) throws IOException {
    return fStManager.getInputStream(pPath);
  }

  public long getLength(String pPath) {
    return fStManager.getLength(pPath);
  }

  public File getFile(String pPath) {
    return fStManager.getFile(pPath);
  }

  public IBlobBuilder newBlob() throws IOException {
    return new BlobBuilder();
  }

  /**
   * In a transaction only a +1 delta is recorded; outside one the stored tree is updated and saved
   * straight away.
   */
  public void incrementRef(String pPath, byte[] pDigest) {
    BlobIndexKey vKey = new BlobIndexKey(pDigest);

    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      }
      // A path not yet in the digest's chain gets a new node with count 1 built over the current
      // chain; otherwise its existing node is incremented.
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      } else {
        vPathValue.incrementRef();
      }
    } else {
      // Stored path: the count changes in the persisted tree and the main record is saved after
      // each call.
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();
      BlobIndexValue vRootValue = vValueTree.getPojo().get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        // A path missing from fNewBlobs was not just written by a builder, so it is restored from
        // the trash before being indexed.
        if (!fNewBlobs.remove(pPath)) {
          fStManager.untrashBlob(pPath);
        }
        vValueTree.getPojo().put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      } else {
        vPathValue.incrementRef();
        // The root is put back under its key after the in-place increment so the tree receives the
        // updated chain.
        vValueTree.getPojo().put(vKey, vRootValue);
      }
      vValueTree.getMainRecord().save();
    }

  }

  /**
   * Mirror of incrementRef: in a transaction a -1 delta is recorded; outside one the count drops
   * and the blob is trashed when it reaches zero.
   */
  public void decrementRef(String pPath, byte[] pDigest) {
    BlobIndexKey vKey = new BlobIndexKey(pDigest);

    if (fDatabase.isInTransaction()) {
      if (fTransactionEntries == null) {
        fTransactionEntries = new HashMap<BlobIndexKey, BlobIndexValue>();
      }
      BlobIndexValue vRootValue = fTransactionEntries.get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        fTransactionEntries.put(vKey, new BlobIndexValue(pPath, -1, vRootValue));
      } else {
        vPathValue.decrementRef();
      }
    } else {
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();
      BlobIndexValue vRootValue = vValueTree.getPojo().get(vKey);
      BlobIndexValue vPathValue = vRootValue != null ? vRootValue.searchPath(pPath) : null;
      if (vPathValue == null) {
        vValueTree.getPojo().put(vKey, new BlobIndexValue(pPath, 1, vRootValue));
      } else {
        // At zero or below the path leaves the chain, the key is removed when no path remains, and
        // the file goes to the trash. Example: count 1 becomes 0, the path is removed and its file
        // is trashed.
        if (vPathValue.decrementRef() <= 0) {
          vRootValue = vRootValue.removePath(pPath);
          if (vRootValue == null) {
            vValueTree.getPojo().remove(vKey);
          } else {
            vValueTree.getPojo().put(vKey, vRootValue);
          }
          fStManager.trashBlob(vPathValue.getPath());
        } else {
          vValueTree.getPojo().put(vKey, vRootValue);
        }
      }
      vValueTree.getMainRecord().save();
    }
  }

  /**
   * Compares two blob files byte by byte, first rejecting different lengths, and wraps any I/O
   * failure in a TunneledException.
   */
  protected boolean isBlobEquals(String pPath1, String pPath2) {
    try {
      File vF1 = fStManager.getFile(pPath1);
      File vF2 = fStManager.getFile(pPath2);

      long vLen = vF1.length();
      if (vLen != vF2.length()) {
        return false;
      }

      // Two 64 KiB buffers come from the shared pool and are handed back on the equal-content
      // path.
      byte[] vB1 = PoolBuffers.popBytes64k();
      byte[] vB2 = PoolBuffers.popBytes64k();

      InputStream vI1 = new FileInputStream(vF1);
      try {
        InputStream vI2 = new FileInputStream(vF2);
        try {

          int vRead1 = vI1.read(vB1);
          int vRead2 = vI2.read(vB2);
          // tant qu'il y a quelque chose à lire...
          for (;;) {
            // Bytes are compared only when both buffers hold the same count; a short read on one
            // side is topped up first in the else branch.
            if (vRead1 == vRead2) {
              // On compare les deux buffers
              for (int i = 0; i < vRead1; i++) {
                if (vB1[i] != vB2[i]) {
                  return false;
                }
              }
              // on sort de la boucle en fin de flux
              if (vRead1 < 0) {
                break;
              }
              // A chunk equal to the whole length means both files were read completely, so no
              // further read is made. Example: 10-byte files read as 10 and 10, they compare
              // equal, both counts go to -1, and the next pass breaks.
              if (vRead1 != vLen) {
                // On lit d'autres données
                vRead1 = vI1.read(vB1);
                vRead2 = vI2.read(vB2);
              } else {
                // la boucle va s'arrêter ci-dessous
                vRead1 = vRead2 = -1;
              }
            } else {
              // On complète le buffer le plus court ; une fin de flux d'un seul côté => fichiers différents
              if (vRead1 < vRead2) {
                // Fills the buffer that holds fewer bytes from its offset onward. Example: 4 read
                // against 10 makes a read at offset 4; ending the stream there means the files
                // differ. The top-up may overshoot, and then the other side is topped up next.
                int vMore1 = vRead1 < 0 ? -1 : vI1.read(vB1, vRead1, vB1.length - vRead1);
                if (vMore1 < 0) {
                  return false;
                }
                vRead1 += vMore1;
              } else {
                int vMore2 = vRead2 < 0 ? -1 : vI2.read(vB2, vRead2, vB2.length - vRead2);
                if (vMore2 < 0) {
                  return false;
                }
                vRead2 += vMore2;
              }
            }
          }
        } finally {
          vI2.close();
        }
      } finally {
        vI1.close();
      }
      PoolBuffers.freeBytes(vB1);
      PoolBuffers.freeBytes(vB2);
      return true;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Applies each digest's transaction deltas to the stored chain, saves the main record once for
   * all digests, then drops the transaction map and trashes any blob still unclaimed.
   */
  protected void onTxCommit() {

    if (fTransactionEntries != null) {
      ValueTree<BlobIndexKey, BlobIndexValue> vValueTree = fStManager.getValueTree();

      for (Map.Entry<BlobIndexKey, BlobIndexValue> vEntry : fTransactionEntries.entrySet()) {
        BlobIndexKey vKey = vEntry.getKey();
        BlobIndexValue vTransRootValue = vEntry.getValue();
        BlobIndexValue vCommitedRootValue = vValueTree.getPojo().get(vKey);

        // Each node in the transaction chain carries the net delta for one path. Example: two
        // increments and one decrement of path A inside the transaction give +1.
        BlobIndexValue vTransPathValue = vTransRootValue;
        while (vTransPathValue != null) {
          BlobIndexValue vCommitedPathValue = vCommitedRootValue != null ? vCommitedRootValue.searchPath(vTransPathValue.getPath()) : null;
          int vOffset = vTransPathValue.getRefCounter();
          if (vOffset > 0) {
            if (vCommitedPathValue == null) {
              // A path that is new to the stored chain is claimed from fNewBlobs, or restored from
              // the trash when it was not written during this session, and gets a node with the
              // whole delta as its count.
              if (!fNewBlobs.remove(vTransPathValue.getPath())) {
                fStManager.untrashBlob(vTransPathValue.getPath());
              }
              vCommitedRootValue = new BlobIndexValue(vTransPathValue.getPath(), vOffset, vCommitedRootValue);
            } else {
              vCommitedPathValue.addToRefCounter(vOffset);
            }
          } else if (vOffset < 0) {
            // A net decrement with no stored entry is only logged; nothing is written for that
            // path.
            if (vCommitedPathValue == null) {
              LogMgr.publishTrace("Decremented blob ref without commited entries ? path : %s", ILogMsg.LogType.Warning,
                  vTransPathValue.getPath());
            } else {
              // A stored count that reaches zero or less removes the path from the chain and
              // trashes its file.
              if (vCommitedPathValue.addToRefCounter(vOffset) <= 0) {
                vCommitedRootValue = vCommitedRootValue.removePath(vCommitedPathValue.getPath());
                fStManager.trashBlob(vCommitedPathValue.getPath());
              }
            }
          }
          vTransPathValue = vTransPathValue.getNext();
        }
        // A chain left empty removes the digest key; otherwise the updated chain replaces the
        // stored one.
        if (vCommitedRootValue != null) {
          vValueTree.getPojo().put(vKey, vCommitedRootValue);
        } else {
          vValueTree.getPojo().remove(vKey);
        }
      }
      vValueTree.getMainRecord().save();
      fTransactionEntries.clear();
    }
    fTransactionEntries = null;
    // Runs after the transaction map is dropped, so blobs written during the transaction but never
    // referenced are trashed.
    garbageNewBlobs();
  }

  /**
   * Transaction deltas are discarded without touching the stored tree, and blobs written
   * meanwhile, now unreferenced, are trashed.
   */
  public void onAfterTxRollback(ODatabase pDatabase) {
    fTransactionEntries = null;
    garbageNewBlobs();
  }

  public void onBeforeTxBegin(ODatabase pDatabase) {
  }

  /**
   * Quand la bd est fermée, les transactions commitées on été commitées, donc j'espère qu'à ce stade
   * il n'y a plus de nouveau document...
   */
  @Override
  public void onClose(ODatabase pDatabase) {
    garbageNewBlobs();
  }

  /**
   * Suppression des blobs enregistrés en tant que nouveaux blobs qui vont être supprimé car il n'y a plus de ref.
   */
  protected void garbageNewBlobs() {
    // Each remaining path is trashed and the set is emptied, so a later commit, rollback or close
    // does not trash it again.
    if (fNewBlobs.size() == 0) {
      return;
    }
    for (String vPath : fNewBlobs) {
      fStManager.trashBlob(vPath);
    }
    fNewBlobs.clear();
  }

  /**
   * Two-stage check: before managers are checked it installs an empty in-memory tree that
   * checkIncrementRef fills; at the later stage that tree is merge-walked against the stored index
   * and every difference is written to the report.
   */
  public void checkManager(CheckDb pCheckProcess, IDbManager pManager) {
    // The in-memory tree is stored in the check's per-manager data under this object as key.
    if (pCheckProcess.getCurrentStage() == CheckDb.ECheckStage.preCheckManagers) {
      pCheckProcess.getCurrentDatas().put(this, new TreeMap<BlobIndexKey, BlobIndexValue>());
    } else {
      final Appendable vReport = pCheckProcess.getReport();
      TreeMap<BlobIndexKey, BlobIndexValue> vTreeInMem = (TreeMap<BlobIndexKey, BlobIndexValue>) pCheckProcess.getCurrentDatas().get(this);
      Map<BlobIndexKey, BlobIndexValue> vTree = fStManager.getValueTree().getPojo();

      // Comparaison mémoire <-> index
      final Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vItInMem = vTreeInMem.entrySet().iterator();
      final Iterator<Map.Entry<BlobIndexKey, BlobIndexValue>> vIt = vTree.entrySet().iterator();
      // Each holds the current unconsumed entry of its iterator; null means the next entry must be
      // taken. The walk needs both maps to iterate in the same key order.
      Map.Entry<BlobIndexKey, BlobIndexValue> vEntryInMem = null;
      Map.Entry<BlobIndexKey, BlobIndexValue> vEntry = null;
      while (vEntryInMem != null || vItInMem.hasNext()) {
        if (vEntryInMem == null) {
          vEntryInMem = vItInMem.next();
        }
        // Once the stored index is exhausted, each remaining in-memory entry is reported missing
        // from the index, along with any file that is absent.
        if (vEntry == null && !vIt.hasNext()) {
          BlobIndexValue vVal = vEntryInMem.getValue();
          while (vVal != null) {
            try {
              vReport.append("BlobRef missing in current index : ");
              vReport.append(vVal.getPath());
              vReport.append("\n");
              if (!getFile(vVal.getPath()).isFile()) {
                vReport.append("Blob missing : ");
                vReport.append(vVal.getPath());
                vReport.append("\n");
              }
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
            vVal = vVal.fNext;
          }
          vEntryInMem = null;
          continue;
        }
        if (vEntry == null) {
          vEntry = vIt.next();
        }
        // Equal keys are compared and both sides advance; a smaller in-memory key is missing from
        // the index and a larger one marks a stored entry never referenced, and only that side
        // advances.
        int vCompare = vEntryInMem.getKey().compareTo(vEntry.getKey());
        if (vCompare == 0) {
          BlobIndexValue vValInMem = vEntryInMem.getValue();
          BlobIndexValue vVal = vEntry.getValue();
          // With exactly one path on each side, the paths must match; then the counts and the
          // file's presence are checked.
          if (vValInMem.countPaths() == 1 && vVal.countPaths() == 1) {
            if (!vValInMem.getPath().equals(vVal.getPath())) {
              try {
                vReport.append("BlobRef digest and path are not in synch. In mem path : ");
                vReport.append(vValInMem.getPath());
                vReport.append(" stored path : ");
                vReport.append(vVal.getPath());
                vReport.append(" in mem digest : ");
                vReport.append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                vReport.append(" stored digest : ");
                vReport.append(OBase64Utils.encodeBytes(vEntry.getKey().fDigest));
                vReport.append("\n");
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            } else {
              if (vValInMem.getRefCounter() != vVal.getRefCounter()) {
                try {
                  vReport.append("BlobRef counter stored : ");
                  vReport.append(Integer.toString(vVal.getRefCounter()));
                  vReport.append(" inMem : ");
                  vReport.append(Integer.toString(vValInMem.getRefCounter()));
                  vReport.append(" for path : ");
                  vReport.append(vVal.getPath());
                  vReport.append("\n");
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
              if (!getFile(vValInMem.getPath()).isFile()) {
                try {
                  vReport.append("Blob missing : ");
                  vReport.append(vVal.getPath());
                  vReport.append("\n");
                } catch (Exception e) {
                  LogMgr.publishException(e);
                }
              }
            }
          } else {

            try {
              // With several paths, each extra stored path's content is compared with the first
              // stored path, since one digest should not cover different contents.
              ArrayList<String> vPaths = new ArrayList<String>();
              vPaths.add(vVal.getPath());
              BlobIndexValue vValNext = vVal.getNext();
              while (vValNext != null) {
                vPaths.add(vValNext.getPath());
                if (!isBlobEquals(vVal.getPath(), vValNext.getPath())) {
                  vReport.append("BlobRef : multiple paths for the same digest, but different contents:");
                  vReport.append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                  vReport.append(" paths: ");
                  vReport.append(vVal.getPath());
                  vReport.append(" - ");
                  vReport.append(vValNext.getPath());
                  vReport.append("\n");

                }
                vValNext = vValNext.getNext();
              }

              // The path lists are taken as equal when both hold the same number of paths and each
              // in-memory path appears in the stored list.
              boolean vListsEquals = vValInMem.countPaths() == vVal.countPaths() && vPaths.contains(vValInMem.getPath());
              vValNext = vValInMem.getNext();
              while (vListsEquals && vValNext != null) {
                vListsEquals = vPaths.contains(vValNext.getPath());
                vValNext = vValNext.getNext();
              }

              if (!vListsEquals) {
                vReport.append("BlobRef paths are not in synch for the same digest: ");
                vReport.append(OBase64Utils.encodeBytes(vEntryInMem.getKey().fDigest));
                vReport.append(" inMem:");
                while (vValInMem != null) {
                  vReport.append(" ");
                  vReport.append(vValInMem.getPath());
                  vValInMem = vValInMem.getNext();
                }
                vReport.append(" inIndex:");
                while (vVal != null) {
                  vReport.append(" ");
                  vReport.append(vVal.getPath());
                  vVal = vVal.getNext();
                }
                vReport.append("\n");

              }
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }

          vEntry = null;
          vEntryInMem = null;
        } else if (vCompare < 0) {
          // Key found during the scan but absent from the stored index: each of its paths is
          // reported, along with any file that is missing.
          BlobIndexValue vVal = vEntryInMem.getValue();
          while (vVal != null) {
            try {
              vReport.append("BlobRef missing in current index : ");
              vReport.append(vVal.getPath());
              vReport.append("\n");
              if (!getFile(vVal.getPath()).isFile()) {
                vReport.append("Blob missing : ");
                vReport.append(vVal.getPath());
                vReport.append("\n");
              }
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
            vVal = vVal.fNext;
          }
          vEntryInMem = null;
        } else {
          // Key stored in the index but never referenced during the scan: each of its paths is
          // reported as unused.
          BlobIndexValue vVal = vEntry.getValue();
          while (vVal != null) {
            try {
              vReport.append("BlobRef in current index never used : ");
              vReport.append(vVal.getPath());
              vReport.append("\n");
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
            vVal = vVal.fNext;
          }
          vEntry = null;
        }
      }
    }
  }

  /**
   * Counts one reference found during a check into the in-memory tree, the same way a transaction
   * increment is recorded; the tree must already have been installed by the preCheckManagers
   * stage.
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
