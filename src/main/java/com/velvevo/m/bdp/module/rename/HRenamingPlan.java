package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

/**
 * Base des plans de renommage : garde le contexte courant (source et cible du contenu réécrit).
 */
public abstract class HRenamingPlan implements IHRenamingPlan {

  /**
   * Both stay null until setCurrentContext runs, so subclasses must handle a missing context.
   */
  protected ISrcNode fSrcFrom = null;

  protected ISrcNode fTargetSrc = null;

  @Override
  public void setCurrentContext(ISrcNode pSrcFrom, ISrcNode pSrcTarget) {
    fSrcFrom = pSrcFrom;
    fTargetSrc = pSrcTarget;
  }

}
