/*
 * Single result row of a count request: it holds only the count and its context. The row uri and
 * act are null, and content and node are the NULL objects, because the row stands for no document.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;

/**
 * Ligne unique d'une requête de type <code>count</code> : sa seule colonne, {@link ISearchRequest#COLUMNNAME_COUNT},
 * vaut le nombre de lignes trouvées.
 */
public class ResultRowCount implements ISearchResultRow {

  protected ISearchContext fContext;

  protected int fCount;

  public ResultRowCount(ISearchContext pContext, int pCount) {
    fContext = pContext;
    fCount = pCount;
  }

  public int getCount() {
    return fCount;
  }

  @Override
  public String getRowUri() {
    return null;
  }

  @Override
  public ISrcContent getSrcContent() {
    return ISrcContent.NULL;
  }

  @Override
  public ISrcNode getSrcNode() {
    return ISrcNode.NULL;
  }

  @Override
  public IAct getAct() {
    return null;
  }

  @Override
  public ISearchContext getContext() {
    return fContext;
  }

  @Override
  public Object getColumnValue(String pColumnName) {
    // The name test is case-sensitive, and a null name gives null. The count is returned boxed as
    // an Integer.
    return ISearchRequest.COLUMNNAME_COUNT.equals(pColumnName) ? Integer.valueOf(fCount) : null;
  }

  @Override
  public Object getColumnValue(int pColumnIndex) {
    // Index 0 is the only column. Any other index, negative ones included, gives null rather than
    // an exception.
    return pColumnIndex == 0 ? Integer.valueOf(fCount) : null;
  }

  @Override
  public String toString() {
    // For example, a count of 12 prints as <row count="12"/>.
    return "<row count=\"" + fCount + "\"/>";
  }
}
