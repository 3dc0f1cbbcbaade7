/*
 * Extends an activity with a date at which it is planned and a flag telling whether it is planned.
 * The two data keys expose these values to field collectors, and setScheduled can also register
 * the activity with the scheduler.
 */
package com.velvevo.src.act;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Activité qui peut être planifiée à une date.
 */
public interface IActSchedulable extends IAct {

  /**
   * Declared with the same read-meta and write-meta flags as IAct's TYPE.
   */
  public static final ISrcAspectDef<IActSchedulable> TYPE = new SrcAspectDef<IActSchedulable>(IActSchedulable.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_META);

  public static final String DATAKEY_SCHEDULEDDT = FieldsCollectorBuilder.declareDataKey("actScheduledDt");
  public static final String DATAKEY_ISSCHEDULED = FieldsCollectorBuilder.declareDataKey("actIsScheduled");

  public long getScheduledDt();

  public boolean isScheduled();

  /**
   * @param pPutInScheduler inscrit l'activité auprès de l'ordonnanceur.
   */
  public void setScheduled(long pDt, boolean pPutInScheduler);

}
