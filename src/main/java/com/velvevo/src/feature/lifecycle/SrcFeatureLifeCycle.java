package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Cycle de vie des noeuds.
 */
public class SrcFeatureLifeCycle {

  /**
   * These keys are registered with FieldsCollectorBuilder when this class is initialised.
   */
  public static final String DATAKEY_LCSTATE = FieldsCollectorBuilder.declareDataKey("lcSt");
  public static final String DATAKEY_LCDT = FieldsCollectorBuilder.declareDataKey("lcDt");
  public static final String DATAKEY_LCBY = FieldsCollectorBuilder.declareDataKey("lcBy");

  /** État du cycle de vie, ou null si le noeud n'en a pas. */
  public static String getLcState(ISrcAspectable pNode) {
    // pNode must not be null. A node without the aspect yields null rather than an empty state.
    ILifeCycleAspect vAspect = pNode.getAspect(ILifeCycleAspect.TYPE);
    return vAspect != null ? vAspect.getLcState() : null;
  }
}
