/*
 * Makes a task both an act and a node, with three values: a deadline, a completion date and the
 * completing account. Each value has a getter, a setter and a data key, and TYPE lets a node be
 * viewed as a task.
 */
package com.velvevo.src.feature.tasks;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Tâche : une activité avec une échéance, réalisée à une date par un utilisateur. Une tâche est aussi un noeud.
 */
public interface ISrcTask extends IAct, ISrcNode {

  public static final ISrcAspectDef<ISrcTask> TYPE = new SrcAspectDef<ISrcTask>(ISrcTask.class, SrcAspectDef.FLAG_BIJECTION);

  /**
   * Each key is the string returned by FieldsCollectorBuilder.declareDataKey when this interface
   * is initialised, so callers should use these constants rather than the literals.
   */
  public static final String DATAKEY_DEADLINE = FieldsCollectorBuilder.declareDataKey("taskDeadline");
  public static final String DATAKEY_COMPLETEDDT = FieldsCollectorBuilder.declareDataKey("taskCompletedDt");
  public static final String DATAKEY_COMPLETEDBY = FieldsCollectorBuilder.declareDataKey("taskCompletedBy");

  public long getDeadline();

  public void setDeadline(long pDt);

  public long getCompletedDt();

  public void setCompletedDt(long pDt);

  public String getCompletedBy();

  public void setCompletedBy(String pBy);

}
