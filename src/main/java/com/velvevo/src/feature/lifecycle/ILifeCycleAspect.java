package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect du cycle de vie d'un noeud : état courant, date et auteur du dernier changement d'état.
 */
public interface ILifeCycleAspect {

  /**
   * getLcState, getLcDate and getLcBy report the state, date and author that updateLc sets in one
   * call.
   */
  public static final ISrcAspectDef<ILifeCycleAspect> TYPE = new SrcAspectDef<ILifeCycleAspect>(ILifeCycleAspect.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_META);

  public String getLcState();

  public long getLcDate();

  public String getLcBy();

  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions);
}
