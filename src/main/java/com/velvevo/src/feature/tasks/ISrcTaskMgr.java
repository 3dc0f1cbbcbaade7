package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect d'une source gérant des tâches : création et chargement.
 */
public interface ISrcTaskMgr {

  public static final ISrcAspectDef<ISrcTaskMgr> TYPE = new SrcAspectDef<ISrcTaskMgr>(ISrcTaskMgr.class, SrcAspectDef.FLAG_WRITE_CONTENT);

  /**
   * Creation takes free-form options. loadTask, below, returns null for an unknown id.
   */
  public ISrcTask createTask(Object... pOptions);

  /** @return la tâche, ou null si l'id est inconnu. */
  public ISrcTask loadTask(Object pActId);
}
