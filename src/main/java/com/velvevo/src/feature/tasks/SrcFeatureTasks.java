package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * Tâches des sources.
 */
public class SrcFeatureTasks {

  /** Charge une tâche par son id depuis la source, ou null si elle ne gère pas de tâches. */
  public static ISrcTask loadTask(Object pActId, ISrcAspectable pSrc) {
    ISrcTaskMgr vMgr = pSrc.getAspect(ISrcTaskMgr.TYPE);
    // Null means either that the source has no task manager or that the id is unknown. Callers
    // cannot tell which.
    return vMgr != null ? vMgr.loadTask(pActId) : null;
  }
}
