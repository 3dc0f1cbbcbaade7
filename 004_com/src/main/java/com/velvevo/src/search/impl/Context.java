/*
 * Holds the state of one search run on top of the settings inherited from ContextBase: the
 * compiled request, a stack of result rows under evaluation, an optional natural-order comparator
 * and an abort flag. The row stack gives resolvePath2Uri its base URI for relative paths, so each
 * pushCurrentRow must be matched by a popCurrentRow.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Context extends ContextBase  implements ISearchContext.ISearchContextInternal {
  protected RequestCompiled fRequest;
  
  /**
   * The last element is the current row; an empty list means no row is being evaluated.
   */
  protected List<ISearchResultRow.ISearchResultRowInternal> fStackCurrentRow = new ArrayList<ISearchResultRow.ISearchResultRowInternal>();
  
  protected Comparator<ISearchResultRow.ISearchResultRowInternal> fNaturalOrder;
  
  /**
   * volatile so that an abort() from one thread is seen by another thread polling isAborted().
   */
  protected volatile boolean fAborted;
  
  public Context(RequestCompiled pReq) {
    super();
    fRequest = pReq;
    // Seeds this context with the request's default settings through copyTo, which calls this
    // object's setters.
    pReq.getDefaultContext().copyTo(this);
  }
  
  @Override
  public ISearchRequestCompiled getRequest() {
    return fRequest;
  }

  @Override
  public ISearchResultRow.ISearchResultRowInternal getCurrentRow() {
    int vStackSize = fStackCurrentRow.size();
    // Returns null on an empty stack rather than throwing.
    return vStackSize > 0 ? fStackCurrentRow.get(vStackSize-1) : null;
  }

  @Override
  public void popCurrentRow() {
    // Expects a prior push: on an empty stack remove(-1) throws IndexOutOfBoundsException.
    fStackCurrentRow.remove(fStackCurrentRow.size()-1);
  }

  @Override
  public void pushCurrentRow(ISearchResultRow.ISearchResultRowInternal pRow) {
    fStackCurrentRow.add(pRow);
  }

  @Override
  public String resolvePath2Uri(String pPath) {
    String vUri = "";
    // Absolute and id paths need no base, so vUri stays ""; otherwise the base is the current
    // row's URI, or the source server node's URI when the stack is empty and the node aspect
    // exists.
    if (!SrcFeaturePaths.isPathAbsolute(pPath) && !SrcFeaturePaths.isPathId(pPath)) {
      int vStackSize = fStackCurrentRow.size(); 
      if (vStackSize > 0){
        vUri = fStackCurrentRow.get(vStackSize-1).getRowUri();
      } else {
        ISrcNode vNode = getSrcFrom().getAspect(ISrcNode.TYPE);
        if (vNode != null) vUri = vNode.getSrcUri();
      }
    }
    return SrcFeaturePaths.findUriByPath(getSrcFrom(), pPath, vUri, false);
  }
  
  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
    return fNaturalOrder;
  }
  
  @Override
  public void setNaturalOrder(Comparator<ISearchResultRow.ISearchResultRowInternal> pComparator) {
    fNaturalOrder = pComparator;
  }
  
  @Override
  public void abort() {
    fAborted = true;
  }
  
  @Override
  public boolean isAborted() {
    return fAborted;
  }
  
}
