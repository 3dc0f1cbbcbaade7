/*
 * Result row built from a node: the node's uri and the context go to ResultRow, and the node is
 * returned for both content and node lookups.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;

/**
 * Ligne de résultat portant directement son noeud.
 */
public class ResultRowSrcNode extends ResultRow {

  protected ISrcNode fNode;

  public ResultRowSrcNode(ISrcNode pNode, ISearchContext.ISearchContextInternal pContext) {
    super(pNode.getSrcUri(), pContext);
    fNode = pNode;
    // The inherited fContent field is also set to the node itself.
    fContent = pNode;
  }

  @Override
  public ISrcContent getSrcContent() {
    return fNode;
  }

  @Override
  public ISrcNode getSrcNode() {
    return fNode;
  }
}
