/*
 * Runs scheduled work kept in an index whose Long keys are execution times in milliseconds and
 * whose values are lists of record ids. One daemon ThreadScheduler walks the committed tree in its
 * iteration order, runs each entry whose time has passed and stops at the first future key. It
 * then waits on its own monitor until that time or until notifyScheduler wakes it. When no entry
 * is left it stops itself and sets auto-start again, so the next notification starts a new thread.
 */
package eu.velvevo.orient.manager.scheduler;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.index.impl.IndexMultiRidStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableListRID;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scheduler stocké dans un index sur les dates d'exécution.<br>
 * La clé indexée est du type {@link Long}
 */
public class SchedulerStMgr extends IndexMultiRidStMgr<Long> implements ISchedulerStMgr{

  /**
   * The running scheduler, or null when none runs. It is only replaced or cleared while holding
   * this manager's lock.
   */
  protected ThreadScheduler fScheduler;

  /**
   * addExecutor ignores an executor already present; the thread reads asFrozenList() for each
   * task.
   */
  protected SecuredBag<ISchedulableExecutor> fExecutors = new SecuredBag<>();

  /**
   * When true, notifyScheduler and onAfterStartDriver start a thread if none runs. stopScheduler
   * clears it and onSchedulerAutoStop sets it again.
   */
  protected boolean fAutoStart = false;

  protected class ThreadScheduler implements Runnable {

    /**
     * Delay in milliseconds before the first pass.
     */
    protected long fSleepBeforeStart = 0;

    protected volatile boolean fStop = false;

    /**
     * Absolute time the thread is waiting for, or -1 when it is not inside wait(). notifyScheduler
     * compares new keys against it.
     */
    protected volatile long fNextExecution = -1;

    /**
     * Set by notifyScheduler when an entry arrives while the thread is not waiting. It is checked
     * under the thread's monitor before sleeping or stopping, so that entry is not missed, and
     * cleared at the start of each pass.
     */
    protected volatile boolean fPending = false;

    public ThreadScheduler(long pSleepBeforeStart) {
      fSleepBeforeStart = pSleepBeforeStart;
    }

    @Override
    public void run() {

      if (fSleepBeforeStart > 0) {
        try {
          // An interrupt here only shortens the initial delay.
          Thread.sleep(fSleepBeforeStart);
        } catch (@SuppressWarnings("unused") InterruptedException e) {
          Thread.interrupted();
        }
      }

      while (!fStop) {
        try { // Boucle de gestion du scheduler.
          fPending = false;
          long vNow = System.currentTimeMillis();
          long vDelta = Long.MAX_VALUE;
          // A thread-local database is opened for each pass and closed in the finally block, even
          // when a task fails.
          IDatabase vDb = fDbDriver.openThreadLocalDatabase();
          try { // Boucle d'exécution des tâches à faire dès à présent.
            // On exécute les tâches échues jusqu'à rencontrer une tâche future
            Iterator<Map.Entry<Long, ValueBigableListRID>> vIt = getCommitedTree().entrySet().iterator();
            while (!fStop && vIt.hasNext()) {
              Map.Entry<Long, ValueBigableListRID> vEntry = vIt.next();
              // A positive delta means the first remaining key is in the future. For example, key
              // 10500 with vNow 10000 gives 500, so the loop stops and the thread waits 500 ms.
              vDelta = vEntry.getKey() - vNow;
              if (vDelta > 0) {
                break;
              }
              // Only the first record id of the head key is run per step. Because executeTask may
              // remove that entry, the iterator is rebuilt from the committed tree after each
              // task.
              ORID vRid = vEntry.getValue().getPojo().get(0);
              this.executeTask(vEntry.getKey(), vRid, vDb);
              vIt = getCommitedTree().entrySet().iterator();
              vNow = System.currentTimeMillis();
              // Reset so that an empty rebuilt tree ends the pass with MAX_VALUE and takes the
              // auto-stop branch.
              vDelta = Long.MAX_VALUE;
            }
          } finally {
            fDbDriver.closeThreadLocalDatabase();
          }
          // MAX_VALUE means no future entry was found. Locking the manager and then this thread is
          // the same order as notifyScheduler. A concurrent add therefore either sets fPending
          // before this check or finds fScheduler already null and starts a new thread.
          if (vDelta == Long.MAX_VALUE) {
            synchronized (SchedulerStMgr.this) {
              synchronized (this) {
                if (!fPending) {
                  onSchedulerAutoStop(this);
                  fStop = true;
                }
              }
            }
          } else if (vDelta > 0) {
            synchronized (this) {
              try {
                // If a notification arrived during the pass, the wait is skipped and the tree is
                // scanned again at once.
                if (!fPending) {
                  fNextExecution = vNow + vDelta;
                  //Scheduler s'endort jusqu'à la date de prochaine exécution.
                  wait(vDelta);
                }
                // Reset however the wait ended, so that notifyScheduler falls back to setting
                // fPending.
                fNextExecution = -1;
              } catch (@SuppressWarnings("unused") InterruptedException e) {
                // Réveillé par une interruption
                Thread.interrupted();
              }
            }
          }
        } catch (Exception e) {
          // A failed pass is logged and the thread pauses one minute before trying again, instead
          // of ending.
          LogMgr.publishException(e);
          try {
            Thread.sleep(60000);
          } catch (@SuppressWarnings("unused") InterruptedException ee) {
            Thread.interrupted();
          }
        }
      }
    }

    /**
     * Loads the record, finds the schedulable value with this exact time and hands it to the
     * executor with the highest canWakeUpSchedulable score. Scores are compared with >, so on a
     * tie the earlier executor in the list wins, and a score of 0 is still chosen because
     * vBestScore starts at -1. When the record, the value or an executor is missing, or an
     * exception is thrown, the (time, rid) entry is removed from the index.
     */
    @SuppressWarnings({ "resource", "unchecked" })
    protected void executeTask(Long pTime, ORID pRid, IDatabase pDb) {
      try {
        IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) pDb.load(pRid);
        if (vRec != null) {
          // On cherche la valeur à traiter
          SearchSchedulableValue vSearch = new SearchSchedulableValue(pTime);
          vRec.getValue().accept(vSearch);
          if (vSearch.getFoundValue() != null) {
            // On cherche l'executor le plus adapté.
            List<ISchedulableExecutor> vExecutors = fExecutors.asFrozenList();
            ISchedulableExecutor vExec = null;
            int vBestScore = -1;
            for (ISchedulableExecutor vExecutor : vExecutors) {
              int vScore = vExecutor.canWakeUpSchedulable(vSearch.getFoundValue());
              if (vScore > vBestScore) {
                vExec = vExecutor;
                vBestScore = vScore;
              }
            }
            if (vExec != null) {
              vExec.wakeUpSchedulable(vSearch.getFoundValue());
            } else {
              //En fault tolerent on n'arrete pas le  scheduler
              LogMgr.publishTrace("No executor found for scheduled task : %s. This task will be removed from scheduling.", ILogMsg.LogType.Warning, pRid);
              ((ISchedulerDbMgr) pDb.getManager(SchedulerStMgr.this.getName())).remove(pTime, pRid);
            }
          } else {
            LogMgr.publishTrace("Scheduled task not found : %s", ILogMsg.LogType.Warning, pRid);
            ((ISchedulerDbMgr) pDb.getManager(SchedulerStMgr.this.getName())).remove(pTime, pRid);
          }
        } else {
          LogMgr.publishTrace("Scheduled task not found : %s", ILogMsg.LogType.Warning, pRid);
          ((ISchedulerDbMgr) pDb.getManager(SchedulerStMgr.this.getName())).remove(pTime, pRid);
        }
      } catch (Exception e) {
        //En fault tolerent on n'arrete pas le  scheduler
        LogMgr.publishException(e, "Scheduled task execution failed : %s", pRid);
        ((ISchedulerDbMgr) pDb.getManager(SchedulerStMgr.this.getName())).remove(pTime, pRid);
      }
    }

    /**
     * The flag is set before notify(), so a thread woken from wait() sees it. A thread that is
     * sleeping or running a task sees it at the next loop check.
     */
    protected void stopSchedulerThread() {
      fStop = true;
      synchronized (this) {
        notify();
      }
    }
  }

  /**
   * Visitor that stops at the first IValueSchedulable whose scheduled time equals the index key;
   * values with a null time are skipped. For example, key 1700 matches only a value holding 1700.
   */
  protected static class SearchSchedulableValue implements IValueVisitor {

    protected long fTime;

    protected IValueSchedulable fFoundValue;

    public SearchSchedulableValue(long pTime) {
      fTime = pTime;
    }

    @Override
    public Result visitValue(IValue<?> pValue) {
      if (pValue instanceof IValueSchedulable) {
        ValueScheduledTime vTime = ((IValueSchedulable) pValue).getScheduledTime();
        if ((vTime != null) && (vTime.getPojo().longValue() == fTime)) {
          fFoundValue = (IValueSchedulable) pValue;
          return Result.stopVisiting;
        }
      }
      return Result.gotoNext;
    }

    public IValueSchedulable getFoundValue() {
      return fFoundValue;
    }

  }

  public SchedulerStMgr(IDbDriver pDbDriver) {
    super(NAME, pDbDriver);
    setStructTree(TypesTree.TREE_SCHEDULER);
  }

  @Override
  public boolean isAutoStart() {
    return fAutoStart;
  }

  @Override
  public SchedulerStMgr setAutoStart(boolean pAutoStart) {
    fAutoStart = pAutoStart;
    return this;
  }

  @Override
  public SchedulerStMgr addExecutor(ISchedulableExecutor pExecutor) {
    fExecutors.addOnce(pExecutor);
    return this;
  }

  @Override
  public SchedulerStMgr removeExecutor(ISchedulableExecutor pExecutor) {
    fExecutors.remove(pExecutor);
    return this;
  }

  @Override
  public List<ISchedulableExecutor> getExecutors() {
    return fExecutors.asFrozenList();
  }

  @Override
  public synchronized void startScheduler(long pSleepTimeBeforeStart) {
    // Does nothing while a thread exists, even when a different delay is given. The thread is a
    // daemon, so it does not keep the JVM alive.
    if (fScheduler == null) {
      fScheduler = new ThreadScheduler(pSleepTimeBeforeStart);
      Thread vThread = new Thread(fScheduler, "DbScheduler:" + fDbDriver.getName());
      vThread.setDaemon(true);
      vThread.start();
    }
  }

  @Override
  public synchronized void stopScheduler() {
    // Clearing auto-start stops notifyScheduler from restarting the thread after an explicit stop.
    fAutoStart = false;
    if (fScheduler != null) {
      fScheduler.stopSchedulerThread();
      fScheduler = null;
    }
  }

  @Override
  public synchronized boolean isSchedulerStarted() {
    return fScheduler != null;
  }

  /**
   * Wakes a waiting thread only for an earlier time. For example, if the thread waits for 5000,
   * key 3000 calls notify() and key 8000 does nothing. With no thread and auto-start on, a thread
   * is started at once.
   */
  protected synchronized void notifyScheduler(long pNextTime) {
    ThreadScheduler vScheduler = fScheduler;
    if (vScheduler != null) {
      try {
        synchronized (vScheduler) {
          // -1 means not waiting, so the thread is flagged to look again. A thread already due earlier is left alone.
          if (vScheduler.fNextExecution > pNextTime) {
            vScheduler.notify();
          } else if (vScheduler.fNextExecution == -1) {
            vScheduler.fPending = true;
          }
        }
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    } else if (fAutoStart) {
      this.startScheduler(0);
    }
  }

  /**
   * Appelé lorsque le scheduler plus rien à faire (plus d'entrées triées) et qu'il va se stopper.
   * 
   * @param pScheduler
   */
  protected synchronized void onSchedulerAutoStop(ThreadScheduler pScheduler) {
    // Only the thread still stored in fScheduler clears it, so an older thread stopping late
    // cannot drop a newer one.
    if (fScheduler == pScheduler) {
      fScheduler = null;
      // On remémorise l'état, réarmer au prochain enregistrement d'une entrée
      fAutoStart = true;
    }
  }

  @Override
  public IDbManager createDbManager(IDatabase pDb) {
    // Each database gets its own SchedulerDbMgr, all sharing this manager and its thread.
    return new SchedulerDbMgr(this, pDb);
  }

  /**
   * Initialise l'arbre {@link #fValueTree} si nécessaire.<br>
   * Utiliser sa clé {@link #fIndexRidKey} pour le trouver.
   */
  @Override
  protected void initTree() {
    super.initTree();
  }

  @Override
  public void onAfterStartDriver() {
    super.onAfterStartDriver();
    // Started only after the parent has loaded or created the tree.
    if (fAutoStart){
      this.startScheduler(0);
    }
  }

  @Override
  public synchronized void onBeforeCloseDriver() {
    //On arrete le scheduler
    super.onBeforeCloseDriver();
    // Stopping only sets the flag and notifies; it does not wait for a pass in progress to finish.
    if (fScheduler != null) {
      fScheduler.stopSchedulerThread();
      fScheduler = null;
    }
  }

}
