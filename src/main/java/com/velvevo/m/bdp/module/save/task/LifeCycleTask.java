/*
 * Lifecycle of task items built on LifeCycleBase: once loaded, its transitions are linked to it,
 * and a node's current state then drives role overrides and update-triggered transitions.
 */
package com.velvevo.m.bdp.module.save.task;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LcState;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;

public class LifeCycleTask extends LifeCycleBase {
 
  public void initLifeCycle() {
    for (ILcTransition vTransition : fTransitions.values()) {
      vTransition.initAndLink(this);
    }
  }
  
  /**
   * Does nothing when the node has no lifecycle state or the lookup yields no LcState; otherwise
   * that state's own overrides apply.
   */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) throws Exception {
    String vState = SrcFeatureLifeCycle.getLcState(pNode);
    if(vState == null) return;
    LcState vSt = getStateOrUnknwn(vState);
    if(vSt == null) return;
    vSt.overrideRoles(pNode, pSetToUpdate);
  }
  
  /**
   * Each transition flagged to fire on update runs if its preconditions hold for the node, in the
   * iteration order of fTransitions.
   */
  public void onUpdateItem(IWspSrc pNode) {
    for (ILcTransition vTransition : fTransitions.values()) {
      if(vTransition.isTriggerOnUpdate() && vTransition.matchPreconditions(pNode, null)) vTransition.executeTransition(pNode, null);
    }
  }
      
}
