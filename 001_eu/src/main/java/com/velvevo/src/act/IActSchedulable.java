package com.velvevo.src.act;

/**
 * Activité qui peut être planifiée à une date.
 */
public interface IActSchedulable extends IAct {

  public long getScheduledDt();

  public boolean isScheduled();

  /**
   * @param pPutInScheduler inscrit l'activité auprès de l'ordonnanceur.
   */
  public void setScheduled(long pDt, boolean pPutInScheduler);

}
