/*
 * Lets a node expose its historized versions, either as a list or as one version looked up by
 * reference URI; its aspect type is declared with the read-meta flag only.
 */
package com.velvevo.src.feature.history;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.ISrcNode;

import java.util.List;

/**
 * Aspect d'un noeud donnant accès à ses versions historisées.
 */
public interface IHistoryNodeAspect {

  public static final ISrcAspectDef<IHistoryNodeAspect> TYPE = new SrcAspectDef<IHistoryNodeAspect>(IHistoryNodeAspect.class, SrcAspectDef.FLAG_READ_META);

  public ISrcNode getHistoryNode(String pRefUri) throws Exception;

  public List<ISrcNode> getHistoryNodes() throws Exception;
}
