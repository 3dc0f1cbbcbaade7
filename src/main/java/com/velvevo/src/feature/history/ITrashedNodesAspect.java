package com.velvevo.src.feature.history;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.ISrcNode;

import java.util.List;

/**
 * Aspect d'un noeud donnant accès aux noeuds supprimés (corbeille) de sa sous-arborescence.
 */
public interface ITrashedNodesAspect {

  /**
   * Absent on nodes without a trash. SrcFeatureHistory then returns an empty list or null instead
   * of failing.
   */
  public static final ISrcAspectDef<ITrashedNodesAspect> TYPE = new SrcAspectDef<ITrashedNodesAspect>(ITrashedNodesAspect.class, SrcAspectDef.FLAG_READ_META);

  public ISrcNode getTrashedNode(String pRefUri) throws Exception;

  public List<ISrcNode> getTrashedNodes() throws Exception;
}
