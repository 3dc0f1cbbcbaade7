/*
 * Per-database side of the scheduler index. It keeps its parent's index behaviour and, once a
 * change is visible to the scheduler thread, asks the shared SchedulerStMgr to wake that thread if
 * the earliest new time may come before what it waits for.
 */
package eu.velvevo.orient.manager.scheduler;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.impl.IndexMultiRidDbMgr;

import java.util.List;
import java.util.Map;

public class SchedulerDbMgr extends IndexMultiRidDbMgr<Long> implements ISchedulerDbMgr{

  public SchedulerDbMgr(SchedulerStMgr pStManager, IDatabase pDatabase) {
    super(pStManager, pDatabase);
  }

  @Override
  public void add(Long pKey, ORID pValue) {
    super.add(pKey, pValue);
    // Inside a transaction the wake-up is left to onTxCommit, because the scheduler thread only
    // reads the committed tree.
    if (!fDatabase.isInTransaction()) {
      // Réveille le scheduler si cette entrée est prioritaire.
      getSchedulerStMgr().notifyScheduler(pKey);
    }
  }

  @Override
  public void onTxCommit() {
    if ((fTransactionEntriesRemoved == null) && (fTransactionEntriesAdded == null)) {
      return;
    }
    // Smallest key added in the transaction, read before super.onTxCommit(). With only removals it
    // stays Long.MAX_VALUE, which never wakes a waiting thread.
    long vMinTime = Long.MAX_VALUE;
    if (fTransactionEntriesAdded != null) {
      for (Map.Entry<Long, List<ORID>> vEntry : fTransactionEntriesAdded.entrySet()) {
        if ((vEntry.getKey() < vMinTime)) {
          vMinTime = vEntry.getKey();
        }
      }
    }
    super.onTxCommit();
    // Réveille le scheduler si il est en attente d'une entrée postérieure à la première entrées du batch
    getSchedulerStMgr().notifyScheduler(vMinTime);
  }

  protected SchedulerStMgr getSchedulerStMgr() {
    return (SchedulerStMgr) fStManager;
  }

}
