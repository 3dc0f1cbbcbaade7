package eu.velvevo.orient.manager.scheduler;

public interface ISchedulableExecutor {

  /**
   * Called to ask if it is possible to wake up this value.
   * 
   * @param pValue
   * @return the score of opportunity of the executor (0 if no opportunity).
   */
  int canWakeUpSchedulable(IValueSchedulable<?> pValue);

  /**
   * Invoked on the highest-scoring executor. A score of 0 still beats having none.
   */
  void wakeUpSchedulable(IValueSchedulable<?> pValue);

}
