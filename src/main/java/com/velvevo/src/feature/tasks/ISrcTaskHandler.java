package com.velvevo.src.feature.tasks;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import java.util.Iterator;

/**
 * Aspect d'un noeud donnant accès aux tâches qui le concernent.
 */
public interface ISrcTaskHandler {

  public static final ISrcAspectDef<ISrcTaskHandler> TYPE = new SrcAspectDef<ISrcTaskHandler>(ISrcTaskHandler.class, SrcAspectDef.FLAG_READ_META);

  /**
   * The options are passed through to the implementation as given.
   */
  public int countTasks(Object... pOptions);

  public Iterator<ISrcTask> scanTasks(Object... pOptions);
}
