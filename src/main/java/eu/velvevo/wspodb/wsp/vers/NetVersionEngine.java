/*
 * Builds a snapshot, or for createVersion a version, of a live content together with every live
 * content it links to. One SnapshotTask per live record sits in a circular doubly linked list, and
 * fMapLiveSnaphotRid maps each live rid to its pending task or, once closed, to the snapshot
 * identity. While a task is prepared it is the cursor fCurrentTask, and willNeedSnapshotFor
 * records which other tasks block it. build first commits each ready task in its own transaction,
 * repeating passes while any task progresses. It then handles the tasks still linked in one bulk
 * transaction, restarting them all whenever the commit throws ONeedRetryException.
 */
package eu.velvevo.wspodb.wsp.vers;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecord;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.IVersionController;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Construit le snapshot (ou la version) d'un contenu vivant et des contenus liés : d'abord tâche par tâche, chacune dans sa
 * propre transaction, puis les tâches restantes en mode "bulk" dans une seule transaction.
 */
public class NetVersionEngine implements IVersionController.INetVersionEngine {

  /**
   * Set again by each public entry point, so one engine serves one build at a time.
   */
  protected OdbWspDefinition         fWsp;
  protected Object[]                 fOptions;
  protected IDatabase                fDb;

  /**
   * A value of class SnapshotTask means the snapshot is still pending; closeTask replaces it with
   * the snapshot identity.
   */
  protected Map<ORID, OIdentifiable> fMapLiveSnaphotRid = new HashMap<ORID, OIdentifiable>();

  /**
   * Only this task is filled with fillAsVersion and never reuses a previous snapshot; null when
   * only snapshots are built.
   */
  protected SnapshotTask             fRootVersion;
  /**
   * Cursor into the circular list, and the task that receives blockers declared through
   * willNeedSnapshotFor.
   */
  protected SnapshotTask             fCurrentTask;

  /**
   * With fRootVersion left null, the root is treated like any linked content and may reuse its
   * previous snapshot.
   */
  public IValueSrcContent<?> getOrCreateSnapshot(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions) {
    fWsp = pWspDef;
    fOptions = pOptions;
    fDb = pLiveSrc.getMasterValue().getDb();
    final SnapshotTask vRootTask = new SnapshotTask(pLiveSrc, this);
    fRootVersion = null;
    fCurrentTask = vRootTask;
    build();
    return vRootTask.fSnapshot.getValue();
  }

  /**
   * Recording the root as fRootVersion forces a new record filled as a version, while linked
   * contents may still reuse snapshots.
   */
  public IValueSrcContent<?> createVersion(StatelessSrcNode pLiveSrc, OdbWspDefinition pWspDef, Object... pOptions) {
    fWsp = pWspDef;
    fOptions = pOptions;
    fDb = pLiveSrc.getMasterValue().getDb();
    final SnapshotTask vRootTask = new SnapshotTask(pLiveSrc, this);
    fRootVersion = vRootTask;
    fCurrentTask = vRootTask;
    build();
    return vRootTask.fSnapshot.getValue();
  }

  @Override
  public IDatabase getDb() {
    return fDb;
  }

  @Override
  public void willNeedSnapshotFor(ORID pLiveSrcRid) {
    assert pLiveSrcRid.isValid();
    final OIdentifiable vSnapshot = fMapLiveSnaphotRid.get(pLiveSrcRid);
    if (vSnapshot == null) {
      final IRecordStruct<?> vLiveToVersion = (IRecordStruct) fDb.load(pLiveSrcRid);
      if (vLiveToVersion == null) throw new ScException("Source " + fCurrentTask.fLiveSrc.getSrcUri() + " refer an unknown record : " + pLiveSrcRid);
      final StatelessSrcNode vVersionnable = fWsp.getVersionController().createVersionnableFromLiveRecord(vLiveToVersion, fWsp, fOptions);
      final SnapshotTask vNewTask = new SnapshotTask(vVersionnable, fCurrentTask, this);
      fCurrentTask.addBlocker(vNewTask);
    } else if (vSnapshot.getClass() == SnapshotTask.class) {
      fCurrentTask.addBlocker((SnapshotTask) vSnapshot);
    }
  }

  @Override
  public ORID getSnapshotRidFor(ORID pLiveSrcRid) {
    final OIdentifiable vSnapshot = fMapLiveSnaphotRid.get(pLiveSrcRid);
    if (vSnapshot == null) throw new ScException(
        "In " + fCurrentTask.getIdentity() + " filling snapshot ask for a snapshot " + pLiveSrcRid + " not declared before via willNeedSnapshotFor().");
    // For a pending task, enforceRid is called on its snapshot record before its identity is
    // returned, so fSnapshot must already be set, as it is for every remaining task after the
    // prepare sweep in bulk mode.
    if (vSnapshot.getClass() == SnapshotTask.class) {
      IRecordStruct<?> vRec = ((SnapshotTask) vSnapshot).fSnapshot;
      vRec.getDb().enforceRid(vRec);
      return vRec.getIdentity();
    } else {
      return vSnapshot.getIdentity();
    }
  }

  /**
   * Phase one repeats full passes over the circle while any tryCommit reports progress.
   */
  protected void build() {
    boolean vTaskListUpdated;
    do {
      vTaskListUpdated = false;
      final SnapshotTask vStartTask = fCurrentTask;
      do {
        if (fCurrentTask.tryCommit(this) && !vTaskListUpdated) {
          vTaskListUpdated = true;
        }
        fCurrentTask = fCurrentTask.fNextTask;
      } while (vStartTask != fCurrentTask);
    } while (vTaskListUpdated);

    // Bulk phase for the tasks that could not be committed one at a time.
    if (fCurrentTask.isFinished()) return;

    // Faire/tester les snp en mode "bulk", dans une transaction lente et ceci jusqu'à ce que ça n'échappe plus
    // Les snp ne sont sauvés qu'à la fin pour permettre une réutilisation sans revalidation..
    // Si le commit échoue (ONeedRetryException) : on réinitialise toutes les tâches restantes et on recommence
    while (true) {
      // The three sweeps prepare every remaining task, then check reused snapshots, then fill and
      // save, all inside this one transaction.
      fDb.begin();
      try {
        SnapshotTask vStartTask = fCurrentTask;
        do {
          fCurrentTask.prepareSnpForBulk(this);
          fCurrentTask = fCurrentTask.fNextTask;
        } while (vStartTask != fCurrentTask);
        // A task whose previous snapshot is reused is unlinked here, so the sweep stops after the
        // last task rather than on returning to the start task.
        final SnapshotTask vLastTask = vStartTask.fPreviousTask;
        boolean vIsLast;
        do {
          vIsLast = fCurrentTask == vLastTask;
          fCurrentTask.checkLinksForBulk(this);
          fCurrentTask = fCurrentTask.fNextTask;
        } while (!vIsLast);
        // The fill sweep starts at the task after the last checked one and is skipped if that task
        // is already finished.
        vStartTask = fCurrentTask;
        if (!fCurrentTask.isFinished()) {
          do {
            fCurrentTask.fillAndSaveForBulk(this);
            fCurrentTask = fCurrentTask.fNextTask;
          } while (vStartTask != fCurrentTask);
        }
      } catch (Exception e) {
        // Any failure other than a retry on commit rolls back and is rethrown wrapped.
        fDb.rollback();
        throw TunneledException.wrap(e);
      }
      try {
        fDb.commit();
        break;
      } catch (ONeedRetryException e) {
        // On a retry every remaining task loses its waiters and its snapshot and is prepared again
        // on the next loop.
        SnapshotTask vStartTask = fCurrentTask;
        do {
          fCurrentTask.resetWaiters();
          fCurrentTask.restartTask(this);
          fCurrentTask = fCurrentTask.fNextTask;
        } while (vStartTask != fCurrentTask);
      }
    }
  }

  protected static class SnapshotTask implements OIdentifiable {
    /**
     * Non-negative statuses count the remaining blockers, so the three states are negative.
     */
    protected static final int          SNP_TO_PREPARE    = -1;
    protected static final int          SNP_COMMITED      = -2;
    protected static final int          SNP_REUSED        = -3;
    protected StatelessSrcNode          fLiveSrc;
    protected IRecordStruct<IValueSrcContent<?>> fSnapshot;
    /**
     * Tasks waiting on this one, told by closeTask when it finishes.
     */
    protected ArrayList<SnapshotTask>   fBlockedTasks;
    // -1 = à préparer, 0 = préparé (prêt à commit), >0 = nb de bloquants restants, -2 = commited, -3 = snapshot réutilisé
    protected int                       fTaskStatus;
    // Vrai si au moins une tâche bloquante a produit un nouveau snapshot : le snapshot précédent n'est alors pas réutilisé.
    protected boolean                   fAtLeastOneLinkedDirty;

    /**
     * Deduplicates declarations, so the same dependency declared twice counts as one blocker.
     */
    protected Set<SnapshotTask>         fTmpBlockers; // HashSet - libéré dans prepareSnapshot

    protected SnapshotTask              fNextTask;    // Chaîne circulaire des tâches restant à faire
    protected SnapshotTask              fPreviousTask;

    /** Création de la tâche racine (chaîne à un seul élément) */
    public SnapshotTask(StatelessSrcNode pLiveSrc, NetVersionEngine pEngine) {
      fLiveSrc = pLiveSrc;
      fTaskStatus = SNP_TO_PREPARE;
      fNextTask = this;
      fPreviousTask = this;
      pEngine.fMapLiveSnaphotRid.put(pLiveSrc.getRidMaster(), this);
    }

    /** Ajout d'une tache pour la pLiveSrc (non déjà existant) après pPreviousTask dans la liste */
    public SnapshotTask(StatelessSrcNode pLiveSrc, SnapshotTask pPreviousTask, NetVersionEngine pEngine) {
      fLiveSrc = pLiveSrc;
      fTaskStatus = SNP_TO_PREPARE;
      fPreviousTask = pPreviousTask;
      fNextTask = pPreviousTask.fNextTask;
      pPreviousTask.fNextTask = this;
      fNextTask.fPreviousTask = this;
      pEngine.fMapLiveSnaphotRid.put(pLiveSrc.getRidMaster(), this);
    }

    public void addWaiter(SnapshotTask pOtherTask) {
      if (fBlockedTasks == null) fBlockedTasks = new ArrayList<SnapshotTask>();
      fBlockedTasks.add(pOtherTask);
    }

    /**
     * Example: from status 0, declaring X, Y and X again leaves status 2, with this task
     * registered once as a waiter of each.
     */
    public void addBlocker(SnapshotTask pSnapshot) {
      if (fTmpBlockers == null) fTmpBlockers = new HashSet<SnapshotTask>();
      if (fTmpBlockers.add(pSnapshot)) {
        pSnapshot.addWaiter(this);
        fTaskStatus++;
      }
    }

    /**
     * Returns true when the task made progress. A task at 0 gets a reused or new snapshot; a new
     * one is filled and saved in its own transaction, and on ONeedRetryException the task restarts
     * and reports no progress. A reused snapshot is closed without saving, and the true set by
     * setSnapshot is returned.
     */
    public boolean tryCommit(NetVersionEngine pEngine) {
      boolean vUpdated = false;
      if (fTaskStatus == SNP_TO_PREPARE) {
        prepareSnapshot(pEngine);
        vUpdated = true;
      }
      if (fTaskStatus == 0) {
        if (fSnapshot == null) {
          fTaskStatus = setSnapshot(pEngine);
          vUpdated = true;
        }
        if (fTaskStatus != SNP_REUSED) {
          fillSnapshot(pEngine);
          pEngine.fDb.begin();
          try {
            save(pEngine);
          } catch (Exception e) {
            pEngine.fDb.rollback();
            throw TunneledException.wrap(e);
          }
          try {
            pEngine.fDb.commit();
          } catch (ONeedRetryException e) {
            restartTask(pEngine);
            return false;
          }
          fTaskStatus = SNP_COMMITED;
          closeTask(pEngine);
          return true;
        } else {
          closeTask(pEngine);
        }
      }
      return vUpdated;
    }

    /**
     * A previous snapshot is taken here without checking its links; that check waits for
     * checkLinksForBulk, when every remaining task has a record whose rid can be asked for.
     */
    public void prepareSnpForBulk(NetVersionEngine pEngine) {
      if (fTaskStatus == SNP_TO_PREPARE) {
        prepareSnapshot(pEngine);
      }
      if (fSnapshot == null && !fAtLeastOneLinkedDirty && this != pEngine.fRootVersion) {
        fSnapshot = pEngine.fWsp.getVersionController().findPreviousSnapshot(fLiveSrc, pEngine.fWsp, pEngine.fOptions);
      }
      if (fSnapshot == null) {
        newSnapshot(pEngine);
      }
    }

    /**
     * A new, unsaved identity means a fresh record was created, so only a previous snapshot is
     * checked; if its links hold, it is reused and unlinked without being saved.
     */
    public void checkLinksForBulk(NetVersionEngine pEngine) {
      if (!fSnapshot.getIdentity().isNew()) {
        // Le snapshot existe déjà, est-il cohérent avec ses liens ?
        if (!pEngine.fWsp.getVersionController().checkLinksForPreviousSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine, pEngine.fOptions)) {
          // Liens incohérents : on crée un nouveau snapshot
          newSnapshot(pEngine);
        } else {
          fTaskStatus = SNP_REUSED;
          closeTask(pEngine);
        }
      }
    }

    /**
     * Saves inside the bulk transaction; build commits it.
     */
    public void fillAndSaveForBulk(NetVersionEngine pEngine) {
      fillSnapshot(pEngine);
      save(pEngine);
    }

    /** Prépare le snapshot via le contrôleur de versions et passe la tâche à l'état prêt. */
    protected void prepareSnapshot(NetVersionEngine pEngine) {
      // Status is set to 0 before the controller call so blockers declared during it count upward
      // from zero.
      fTaskStatus = 0; // prêt à commit
      pEngine.fWsp.getVersionController().prepareSnapshot(fLiveSrc, pEngine.fWsp, pEngine, pEngine.fOptions);
      fTmpBlockers = null;
    }

    /**
     * Returns the new status, 0 for a fresh record or SNP_REUSED. Reuse needs no blocker that
     * produced a new snapshot, a task other than the root version, and a previous snapshot whose
     * links pass the check.
     */
    protected int setSnapshot(NetVersionEngine pEngine) {
      if (!fAtLeastOneLinkedDirty && this != pEngine.fRootVersion) {
        fSnapshot = pEngine.fWsp.getVersionController().findPreviousSnapshot(fLiveSrc, pEngine.fWsp, pEngine.fOptions);
        if (fSnapshot != null && !pEngine.fWsp.getVersionController().checkLinksForPreviousSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine, pEngine.fOptions))
          fSnapshot = null;
      }
      if (fSnapshot == null) {
        newSnapshot(pEngine);
        return 0;
      } else {
        return SNP_REUSED;
      }
    }

    protected void newSnapshot(NetVersionEngine pEngine) {
      fSnapshot = pEngine.fWsp.getVersionController().newSnapshot(fLiveSrc, pEngine.fWsp, pEngine.fOptions);
    }

    protected void fillSnapshot(NetVersionEngine pEngine) {
      if (pEngine.fRootVersion == this) {
        pEngine.fWsp.getVersionController().fillAsVersion(fLiveSrc, fSnapshot.getValue(), pEngine.fWsp, pEngine, pEngine.fOptions);
      } else {
        pEngine.fWsp.getVersionController().fillAsSnapshot(fLiveSrc, fSnapshot.getValue(), pEngine.fWsp, pEngine, pEngine.fOptions);
      }
    }

    /**
     * Rebuilds the versionnable node from a freshly loaded live record and resets the task to be
     * prepared again, clearing its snapshot and dirty flag.
     */
    protected void restartTask(NetVersionEngine pEngine) {
      final IRecordStruct<?> vRec = (IRecordStruct) pEngine.fDb.load(fLiveSrc.getRidMaster());
      fLiveSrc = pEngine.fWsp.getVersionController().createVersionnableFromLiveRecord(vRec, pEngine.fWsp, pEngine.fOptions);
      fSnapshot = null;
      fTaskStatus = SNP_TO_PREPARE;
      fAtLeastOneLinkedDirty = false;
    }

    protected void save(NetVersionEngine pEngine) {
      pEngine.fWsp.getVersionController().saveSnapshot(fLiveSrc, fSnapshot, pEngine.fWsp, pEngine.fOptions);
    }
    
    /**
     * Waiters lose one blocker; they are marked dirty only if this task committed a new snapshot,
     * not when it reused one.
     */
    protected void closeTask(NetVersionEngine pEngine) {
      if (fBlockedTasks != null) {
        for (SnapshotTask vTask : fBlockedTasks) {
          vTask.decrementeBlockers(fTaskStatus == SNP_COMMITED);
        }
      }

      // Plus aucune version n'est dépendante de ce snapshot, on peut l'enlever de la liste chaînée
      // La map permet de garder l'id du snapshot
      pEngine.fMapLiveSnaphotRid.put(fLiveSrc.getRidMaster(), fSnapshot.getIdentity());
      fPreviousTask.fNextTask = fNextTask;
      fNextTask.fPreviousTask = fPreviousTask;
      fPreviousTask = null; // On ne supprime pas fNextTask car l'itération continue..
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

    /**
     * Cleared before a restart so that waiters registered again during re-preparation are not
     * counted twice.
     */
    public void resetWaiters() {
      if (fBlockedTasks != null) fBlockedTasks.clear();
    }

    /**
     * Example: status 2 with one blocker committing gives 1 and sets the dirty flag; a second
     * blocker reusing its snapshot gives 0, ready to commit.
     */
    public void decrementeBlockers(boolean pIsNewSnapshot) {
      assert fTaskStatus > 0; // 0 = déjà prêt (bloqué provisoire) , -1 (snp prêt à être préparé), -2 (fait)
      fTaskStatus--;
      if (pIsNewSnapshot && !fAtLeastOneLinkedDirty) fAtLeastOneLinkedDirty = true;
    }

    @Override
    public String toString() {
      return "<versionTask liveUri=\"" + fLiveSrc.getSrcUri() + "\"/>";
    }
  }
}
