package eu.velvevo.orient.manager.scheduler;

import eu.velvevo.orient.manager.IStManager;

import java.util.List;

public interface ISchedulerStMgr extends IStManager {

  /**
   * Also the index name, the rid key of the scheduler tree, and the name under which the
   * per-database manager is fetched.
   */
  public static final String NAME="schedulerManager";

  public boolean isAutoStart();

  public SchedulerStMgr setAutoStart(boolean pAutoStart);
  
  public SchedulerStMgr addExecutor(ISchedulableExecutor pExecutor);
  
  public SchedulerStMgr removeExecutor(ISchedulableExecutor pExecutor);
  
  public List<ISchedulableExecutor> getExecutors();

  /**
   * Start scheduler but do nothing if already started.
   * 
   * @param pSleepTimeBeforeStart time to wait before execute first scheduled value.
   */
  public void startScheduler(long pSleepTimeBeforeStart);
  
  /**
   * Stop scheduler if started.
   */
  public void stopScheduler();
  
  public boolean isSchedulerStarted();
  
}
