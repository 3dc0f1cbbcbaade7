/*
 * Holds the state of one search execution for a compiled request: its options, copied from the
 * request's default context at construction, and a stack of the result rows being evaluated.
 * Callers push a row before nested evaluation and pop it afterwards, and the top row is the base
 * for resolving relative paths.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Implémentation de la classe de contexte de la recherche.
 * Cette classe donne accès aux caractéristiques de la recherche
 * et garde la trace de la position de la recherche.
 */
public class Context extends ContextBase implements ISearchContext.ISearchContextInternal {

  protected RequestCompiled fRequest;
  protected List<ISearchResultRow.ISearchResultRowInternal> fStackCurrentRow = new ArrayList<ISearchResultRow.ISearchResultRowInternal>();

  public Context(RequestCompiled pReq) {
    fRequest = pReq;
    // Starts from the request's default settings, such as the source, start offset and max
    // results.
    pReq.getDefaultContext().copyTo(this);
  }

  @Override
  public ISearchRequestCompiled getRequest() {
    return fRequest;
  }

  @Override
  public ISearchResultRow.ISearchResultRowInternal getCurrentRow() throws Exception {
    int vStackSize = fStackCurrentRow.size();
    // Returns null when no row has been pushed.
    return (vStackSize > 0) ? fStackCurrentRow.get(vStackSize - 1) : null;
  }

  @Override
  public void popCurrentRow() {
    // Needs a matching earlier push; on an empty stack ArrayList.remove(-1) throws
    // IndexOutOfBoundsException.
    fStackCurrentRow.remove(fStackCurrentRow.size() - 1);
  }

  @Override
  public void pushCurrentRow(ISearchResultRow.ISearchResultRowInternal pRow) {
    fStackCurrentRow.add(pRow);
  }

  @Override
  public String resolvePath2Uri(String pPath) throws Exception {
    String vUri = "";
    // Absolute and id paths resolve with an empty base URI; a relative path uses the top row's
    // URI, or the source node's URI when no row is pushed.
    if (!SrcFeaturePaths.isPathAbsolute(pPath) && !SrcFeaturePaths.isPathId(pPath)) {
      int vStackSize = fStackCurrentRow.size();
      if (vStackSize > 0) vUri = fStackCurrentRow.get(vStackSize - 1).getRowUri();
      else {
        ISrcNode vNode = getSrcFrom().<ISrcNode> getAspect(ISrcNode.TYPE);
        if (vNode != null) vUri = vNode.getSrcUri();
      }
    }
    return SrcFeaturePaths.findUriByPath(getSrcFrom(), pPath, vUri, false);
  }
}
