/*
 * Builds snapshots of a live source and of every source it links to, saving each one only after
 * the snapshots it depends on exist. Each source gets a SnapshotTask kept in a circular doubly
 * linked ring. While preparing a task, the controller calls back willNeedSnapshotFor, which adds
 * dependency tasks and blocker counts; while filling a task, it calls getSnapshotRidFor. build
 * first cycles the ring and commits each unblocked task in its own transaction. It then commits
 * any tasks still waiting on each other together in one transaction, starting over on
 * ONeedRetryException.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecord;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.ISnapshotController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NetSnapshotEngine implements ISnapshotController.INetSnapshotEngine {
  public static final TracePoint sTrace = TraceMgr.register(NetSnapshotEngine.class.getName());

  protected OdbWspDefinition fWsp;
  protected ISnapshotController fSnpCtrl;
  protected Object[] fOptions;
  protected IDatabase fDb;
  /**
   * Keyed by live master RID. The value is the SnapshotTask while the task is open and the
   * snapshot identity once closeTask has run; callers tell the two apart with getClass().
   */
  protected Map<ORID, OIdentifiable> fMapLiveSnaphotRid = new HashMap<>();
  protected SnapshotTask fRootTask;
  /**
   * Task being processed. willNeedSnapshotFor and getSnapshotRidFor act on it, and build uses it
   * as its way into the ring because closed tasks drop out of the ring.
   */
  protected SnapshotTask fCurrentTask;

  /**
   * Implements OIdentifiable so an open task can sit in fMapLiveSnaphotRid next to finished
   * snapshot identities.
   */
  protected static class SnapshotTask implements OIdentifiable {
    protected static final int SNP_TO_PREPARE = -1;
    protected static final int SNP_COMMITED = -2;
    protected static final int SNP_REUSED = -3;

    protected StatelessSrcNode fLiveSrc;
    protected IRecordStruct<IValueSrcContent<?>> fSnapshot;
    /**
     * The value is -1 before preparation. After preparation it is 0 or more, counting unfinished
     * blockers, and 0 means ready. -2 means committed and -3 means an earlier snapshot was reused.
     * Example: preparing with two new links gives 2, and each closed blocker lowers it toward 0.
     */
    protected int fTaskStatus;
    /**
     * Set when a blocker committed a new snapshot. After that, no previous snapshot of this source
     * is looked up for reuse.
     */
    protected boolean fAtLeastOneLinkedDirty;
    protected SnapshotTask fNextTask;
    protected SnapshotTask fPreviousTask;
    protected ArrayList<SnapshotTask> fBlockedTasks;
    /**
     * Used only during preparation, to ignore a second declaration of the same link;
     * prepareSnapshot clears it afterwards.
     */
    protected Set<SnapshotTask> fTmpBlockers;

    public SnapshotTask(StatelessSrcNode pLiveSrc, NetSnapshotEngine pEngine) {
      fLiveSrc = pLiveSrc;
      fTaskStatus = SNP_TO_PREPARE;
      // A lone task is its own neighbour in both directions, which makes a ring of one.
      fNextTask = this;
      fPreviousTask = this;
      pEngine.fMapLiveSnaphotRid.put(pLiveSrc.getRidMaster(), this);
    }

    public SnapshotTask(StatelessSrcNode pLiveSrc, SnapshotTask pPreviousTask, NetSnapshotEngine pEngine) {
      fLiveSrc = pLiveSrc;
      fTaskStatus = SNP_TO_PREPARE;
      fPreviousTask = pPreviousTask;
      // Inserts the task right after pPreviousTask, so a dependency is visited just after the task
      // that declared it.
      fNextTask = pPreviousTask.fNextTask;
      pPreviousTask.fNextTask = this;
      fNextTask.fPreviousTask = this;
      pEngine.fMapLiveSnaphotRid.put(pLiveSrc.getRidMaster(), this);
    }

    public void addWaiter(SnapshotTask pOtherTask) {
      if (fBlockedTasks == null) {
        fBlockedTasks = new ArrayList<>();
      }
      fBlockedTasks.add(pOtherTask);
    }

    public void addBlocker(SnapshotTask pSnapshot) {
      if (fTmpBlockers == null) {
        fTmpBlockers = new HashSet<>();
      }
      if (fTmpBlockers.add(pSnapshot)) {
        pSnapshot.addWaiter(this);
        // Counted only on first addition, so a link declared twice blocks only once.
        fTaskStatus++;
      }
    }

    // Return true if the task has progressed (prepared, snapshot set or commited)
    public boolean tryCommit(NetSnapshotEngine pEngine) {
      boolean vUpdated = false;
      if (fTaskStatus == SNP_TO_PREPARE) {
        prepareSnapshot(pEngine);
        vUpdated = true;
      }
      // Ready only when prepared and no blockers remain. A task still waiting keeps a positive
      // status and is skipped on this pass.
      if (fTaskStatus == SnapshotTask.SNP_TO_PREPARE + 1) {
        if (fSnapshot == null) {
          fTaskStatus = setSnapshot(pEngine);
          vUpdated = true;
        }
        if (fTaskStatus != SNP_REUSED) {
          // Each unblocked task is filled, saved and committed in its own transaction.
          pEngine.fDb.begin();
          try {
            fillSnapshot(pEngine);
            save(pEngine);
          } catch (Throwable e) {
            pEngine.fDb.rollback();
            throw TunneledException.wrap(e);
          }
          try {
            pEngine.fDb.commit();
            if (sTrace.isEnabled()) {
              sTrace.publishDebug("taskCommited: " + fLiveSrc.getSrcUri() + " (" + SrcFeatureIds.getSrcId(fLiveSrc) + ")");
            }
          } catch (ONeedRetryException e) {
            // On a concurrent change, the live record is reloaded and the task starts again from
            // preparation on a later pass. It returns false because nothing was finished.
            restartTask(pEngine);
            return false;
          }
          // The status is set before closeTask because closeTask tells waiters whether a new
          // snapshot was committed.
          fTaskStatus = SNP_COMMITED;
          closeTask(pEngine);
          return true;
        } else {
          closeTask(pEngine);
        }
      }
      return vUpdated;
    }

    public void prepareSnpForBulk(NetSnapshotEngine pEngine) {
      if (fTaskStatus == SNP_TO_PREPARE) {
        prepareSnapshot(pEngine);
      }
      // In bulk mode a previous snapshot is only looked up here. Its links are checked later in
      // checkLinksForBulk, once every task holds a snapshot.
      if (fSnapshot == null && !fAtLeastOneLinkedDirty) {
        fSnapshot = pEngine.fSnpCtrl.findPreviousSnapshot(fLiveSrc, this == pEngine.fRootTask, pEngine.fWsp, pEngine.fOptions);
      }
      if (fSnapshot == null) {
        newSnapshot(pEngine);
      }
    }

    public void checkLinksForBulk(NetSnapshotEngine pEngine) {
      // Only a snapshot found by lookup is an existing record. A new one has just been created and
      // offers nothing to reuse.
      if (!fSnapshot.getIdentity().isNew()) {
        if (!pEngine.fSnpCtrl.checkLinksForPreviousSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine, pEngine.fOptions)) {
          // A failed check replaces the found snapshot with a new one, and the task stays in the
          // ring to be filled.
          newSnapshot(pEngine);
        } else {
          fTaskStatus = SNP_REUSED;
          closeTask(pEngine);
        }
      }
    }

    public void fillAndSaveForBulk(NetSnapshotEngine pEngine) {
      fillSnapshot(pEngine);
      save(pEngine);
    }

    protected void prepareSnapshot(NetSnapshotEngine pEngine) {
      // The status is set to 0 before calling the controller, because its willNeedSnapshotFor
      // callbacks raise it through addBlocker.
      fTaskStatus = SnapshotTask.SNP_TO_PREPARE + 1;
      pEngine.fSnpCtrl.prepareSnapshot(fLiveSrc, pEngine.fWsp, pEngine, pEngine.fOptions);
      fTmpBlockers = null;
    }

    protected int setSnapshot(NetSnapshotEngine pEngine) {
      // Reuse is tried only when no linked snapshot changed and the found snapshot's links still
      // check out. Otherwise a new snapshot is made and the task stays at 0 so it gets filled.
      if (!fAtLeastOneLinkedDirty) {
        fSnapshot = pEngine.fSnpCtrl.findPreviousSnapshot(fLiveSrc, this == pEngine.fRootTask, pEngine.fWsp, pEngine.fOptions);
        if (fSnapshot != null) {
          if (!pEngine.fSnpCtrl.checkLinksForPreviousSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine, pEngine.fOptions)) {
            fSnapshot = null;
          }
        }
      }
      if (fSnapshot == null) {
        newSnapshot(pEngine);
        return SnapshotTask.SNP_TO_PREPARE + 1;
      } else {
        return SNP_REUSED;
      }
    }

    protected void newSnapshot(NetSnapshotEngine pEngine) {
      fSnapshot = pEngine.fSnpCtrl.newSnapshot(fLiveSrc, this == pEngine.fRootTask, pEngine.fWsp, pEngine.fOptions);
    }

    protected void fillSnapshot(NetSnapshotEngine pEngine) {
      pEngine.fSnpCtrl.fillSnapshot(fLiveSrc, fSnapshot.getValue(), pEngine.fRootTask == this, pEngine.fWsp, pEngine, pEngine.fOptions);
    }

    protected void restartTask(NetSnapshotEngine pEngine) {
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("restartTask: " + fLiveSrc.getSrcUri() + " (" + SrcFeatureIds.getSrcId(fLiveSrc) + ")");
      }
      // Rebuilds the node from the freshly loaded live record so the retry sees committed data.
      // Clearing the snapshot and the dirty flag lets reuse be reconsidered.
      IRecordStruct<?> vRec = (IRecordStruct<?>) pEngine.fDb.load(fLiveSrc.getRidMaster());
      fLiveSrc = pEngine.fSnpCtrl.createNodeToSnapshotFromLiveRecord(vRec, pEngine.fWsp, pEngine.fOptions);
      fSnapshot = null;
      fTaskStatus = SnapshotTask.SNP_TO_PREPARE;
      fAtLeastOneLinkedDirty = false;
    }

    protected void save(NetSnapshotEngine pEngine) {
      pEngine.fSnpCtrl.saveSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine.fOptions);
    }

    protected void closeTask(NetSnapshotEngine pEngine) {
      if (fBlockedTasks != null) {
        for (SnapshotTask vTask : fBlockedTasks) {
          // Waiters learn whether this task produced a new snapshot, which rules out reuse for
          // them.
          vTask.decrementeBlockers(fTaskStatus == SNP_COMMITED);
        }
      }
      // From now on the map gives the final snapshot identity instead of this task.
      pEngine.fMapLiveSnaphotRid.put(fLiveSrc.getRidMaster(), fSnapshot.getIdentity());
      fPreviousTask.fNextTask = fNextTask;
      fNextTask.fPreviousTask = fPreviousTask;
      // fNextTask is kept so that a loop standing on this task can still step to the next one.
      fPreviousTask = null;
    }

    public boolean isFinished() {
      return fTaskStatus == SNP_COMMITED || fTaskStatus == SNP_REUSED;
    }

    public boolean isCommited() {
      return fTaskStatus == SNP_COMMITED;
    }

    @Override
    public ORID getIdentity() {
      return fSnapshot.getIdentity();
    }

    public ORecord<?> getRecord() {
      return null;
    }

    @Override
    public boolean equals(Object pObj) {
      return fSnapshot.getIdentity().equals(((SnapshotTask) pObj).getIdentity());
    }

    @Override
    public int compareTo(OIdentifiable pO) {
      return fSnapshot.getIdentity().compareTo(pO.getIdentity());
    }

    @Override
    public int compare(OIdentifiable pO1, OIdentifiable pO2) {
      return pO1.getIdentity().compareTo(pO2.getIdentity());
    }

    public void resetWaiters() {
      if (fBlockedTasks != null) {
        fBlockedTasks.clear();
      }
    }

    public void decrementeBlockers(boolean pIsNewSnapshot) {
      assert fTaskStatus > 0;
      --fTaskStatus;
      if (pIsNewSnapshot && !fAtLeastOneLinkedDirty) {
        fAtLeastOneLinkedDirty = true;
      }
    }

    @Override
    public String toString() {
      return "<snapshotTask liveUri=\"" + fLiveSrc.getSrcUri() + "\"/>";
    }
  }

  public NetSnapshotEngine(OdbWspDefinition pWsp, ISnapshotController pVersCtrl, IDatabase pDb) {
    fWsp = pWsp;
    fSnpCtrl = pVersCtrl;
    fDb = pDb;
  }

  public IValueSrcContent<?> buildSnapshot(StatelessSrcNode pLiveSrc, Object... pOptions) {
    fOptions = pOptions;
    SnapshotTask vRootTask = new SnapshotTask(pLiveSrc, this);
    fRootTask = vRootTask;
    fCurrentTask = vRootTask;
    build();
    return vRootTask.fSnapshot.getValue();
  }

  @Override
  public void willNeedSnapshotFor(ORID pLiveSrcRid) {
    assert pLiveSrcRid.isValid();
    OIdentifiable vSnapshot = fMapLiveSnaphotRid.get(pLiveSrcRid);
    // An unknown source gets a new task, inserted after the current one, and that new task blocks
    // the current one.
    if (vSnapshot == null) {
      IRecordStruct<?> vLiveToSnapshot = (IRecordStruct<?>) fDb.load(pLiveSrcRid);
      if (vLiveToSnapshot == null) {
        throw new ScException("Source " + fCurrentTask.fLiveSrc.getSrcUri() + " refer an unknown record : " + pLiveSrcRid);
      }
      StatelessSrcNode vNodeToSnapshot = fSnpCtrl.createNodeToSnapshotFromLiveRecord(vLiveToSnapshot, fWsp, fOptions);
      SnapshotTask vNewTask = new SnapshotTask(vNodeToSnapshot, fCurrentTask, this);
      fCurrentTask.addBlocker(vNewTask);
    } else {
      // A source whose task is already closed needs no wait; only an open task blocks the current
      // one.
      if (vSnapshot.getClass() == SnapshotTask.class) {
        fCurrentTask.addBlocker((SnapshotTask) vSnapshot);
      }
    }
  }

  @Override
  public ORID getSnapshotRidFor(ORID pLiveSrcRid) {
    OIdentifiable vSnapshot = fMapLiveSnaphotRid.get(pLiveSrcRid);
    if (vSnapshot == null) {
      throw new ScException("In " + fCurrentTask.getIdentity() + " filling snapshot ask for a snapshot " + pLiveSrcRid
          + " not declared before via willNeedSnapshotFor().");
    }
    // An open task's snapshot may still be new and unsaved inside the bulk transaction. enforceRid
    // is therefore called on it before its identity is read for linking.
    if (vSnapshot.getClass() == SnapshotTask.class) {
      IRecordStruct<?> vRec = ((SnapshotTask) vSnapshot).fSnapshot;
      vRec.getDb().enforceRid(vRec);
      return vRec.getIdentity();
    } else {
      return vSnapshot.getIdentity();
    }
  }

  @Override
  public IDatabase getDb() {
    return fDb;
  }

  /**
   * First phase: walk the ring again and again while any task progressed during a pass. It stops
   * when a full pass changes nothing, leaving only tasks that block each other.
   */
  protected void build() {
    boolean vTaskListUpdated;
    do {
      vTaskListUpdated = false;
      SnapshotTask vStartTask = fCurrentTask;
      do {
        if (fCurrentTask.tryCommit(this)) {
          if (!vTaskListUpdated) {
            vTaskListUpdated = true;
          }
        }
        fCurrentTask = fCurrentTask.fNextTask;
      } while (vStartTask != fCurrentTask);
    } while (vTaskListUpdated);

    // The ring is empty once its last task has closed. That task's fNextTask points to itself, so
    // fCurrentTask stays on it.
    if (fCurrentTask.isFinished()) {
      return;
    }

    // We will commit all remaining tasks by bulk in a transaction.
    do {
      if (sTrace.isEnabled()) {
        sTrace.publishDebug("startBulkCommit");
      }
      fDb.begin();
      try {
        SnapshotTask vStartTask = fCurrentTask;
        // Prepare all snapshots to save in a bulk
        do {
          fCurrentTask.prepareSnpForBulk(this);
          fCurrentTask = fCurrentTask.fNextTask;
        } while (vStartTask != fCurrentTask);
        // Try to reuse some existing snapshot
        boolean vStartClosed;
        do {
          fCurrentTask.checkLinksForBulk(this);
          // If the start task was just closed it has left the ring, so the start moves to its
          // successor; otherwise the loop could never meet it again. The check is skipped for a
          // ring of one.
          vStartClosed = fCurrentTask == vStartTask && fCurrentTask.isFinished() && fCurrentTask.fNextTask != fCurrentTask;
          if (vStartClosed) {
            vStartTask = fCurrentTask.fNextTask;
          }
          fCurrentTask = fCurrentTask.fNextTask;
        } while (vStartClosed || vStartTask != fCurrentTask);
        // Fill and save remaining snapshots (none left if every task reused its snapshot)
        if (!fCurrentTask.isFinished()) {
          do {
            if (sTrace.isEnabled()) {
              sTrace.publishDebug("commitInBulk: " + fCurrentTask.fLiveSrc.getSrcUri() + " (" + SrcFeatureIds.getSrcId(fCurrentTask.fLiveSrc) + ")");
            }
            fCurrentTask.fillAndSaveForBulk(this);
            fCurrentTask = fCurrentTask.fNextTask;
          } while (vStartTask != fCurrentTask);
        }
      } catch (Throwable e) {
        fDb.rollback();
        throw TunneledException.wrap(e);
      }
      try {
        fDb.commit();
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("endBulkCommit");
        }
        return;
      } catch (ONeedRetryException e) {
        if (sTrace.isEnabled()) {
          sTrace.publishDebug("BulkCommit: ONeedRetryException");
        }
        /*
         * Reset task and go for another loop
         */
        SnapshotTask vStartTask = fCurrentTask;
        do {
          fCurrentTask.resetWaiters();
          fCurrentTask.restartTask(this);
          fCurrentTask = fCurrentTask.fNextTask;
        } while (vStartTask != fCurrentTask);
      }
    } while (true);
  }

}
