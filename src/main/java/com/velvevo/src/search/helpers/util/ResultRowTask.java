package com.velvevo.src.search.helpers.util;

import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.search.ISearchContext;

/**
 * Ligne de résultat portant une tâche (qui est aussi son noeud).
 */
public class ResultRowTask extends ResultRowSrcNode {

  public ResultRowTask(ISrcTask pTask, ISearchContext.ISearchContextInternal pContext) {
    super(pTask, pContext);
  }

  public ISrcTask getTask() {
    // The cast holds because the only constructor takes an ISrcTask.
    return (ISrcTask) fNode;
  }

  @Override
  public IAct getAct() {
    // The task serves as its own act.
    return (ISrcTask) fNode;
  }
}
