/*
 * Declares the draft-state data keys and routes commit and revert calls on a node to the node's
 * draft aspect, throwing ScException when the node provides none.
 */
package com.velvevo.src.feature.drf;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Espaces brouillons (drf).
 */
public class SrcFeatureDrf {

  public static final String DATAKEY_DRF_STATE = FieldsCollectorBuilder.declareDataKey("drfSt");
  public static final String DATAKEY_DRF_STATE_FORCED = FieldsCollectorBuilder.declareDataKey("drfStForced");

  /**
   * Looks up the node's draft aspect; a null aspect means the node is not in a draft workspace, so
   * this throws rather than return null to its callers.
   */
  protected static IDrfAspect xGetDrf(ISrcNode pNode) {
    IDrfAspect vAspect = pNode.getAspect(IDrfAspect.TYPE);
    if (vAspect == null) throw new ScException("Node is not in a draft workspace: " + pNode.getSrcUri());
    return vAspect;
  }

  public static boolean commitDraft(ISrcNode pNode, Object... pOptions) throws Exception {
    return xGetDrf(pNode).commitDraft(pOptions);
  }

  public static boolean revertDraft(ISrcNode pNode, Object... pOptions) {
    return xGetDrf(pNode).revertDraft(pOptions);
  }
}
