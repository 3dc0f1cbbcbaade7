/*
 * Mutable search request with entries as the default result type. Columns are kept as two parallel
 * lists, names and functions, that addColumn fills in pairs, so index i of one matches index i of
 * the other. The default ContextBase receives the max-results and start-offset values.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestEditable;

import java.util.ArrayList;
import java.util.List;

/**
 * Requête construite par programme ou par {@link RequestSaxHandler} : type de résultat, colonnes, expression
 * principale et contexte par défaut (nombre maximal de lignes, décalage...).
 */
public class RequestEditable implements ISearchRequestEditable {

  protected ISearchRequest.ResultType fResultType = ISearchRequest.ResultType.entries;

  /**
   * Kept the same length as fColumnFunctions, because addColumn always appends to both lists.
   */
  protected List<String> fColumnNames = new ArrayList<String>();

  protected List<ISearchFunction> fColumnFunctions = new ArrayList<ISearchFunction>();

  protected ISearchExp fMainExpression;

  protected ContextBase fDefaultContext = new ContextBase();

  @Override
  public ISearchRequest.ResultType getResultType() {
    return fResultType;
  }

  @Override
  public void setResultType(ISearchRequest.ResultType pResultType) {
    fResultType = pResultType;
  }

  @Override
  public List<String> getColumnNames() {
    // Returns the internal list itself. Adding to it directly, instead of through addColumn,
    // breaks its pairing with the functions.
    return fColumnNames;
  }

  @Override
  public ISearchFunction getColumnFunction(int pColumnIndex) {
    // Throws IndexOutOfBoundsException for an index outside 0..size-1.
    return fColumnFunctions.get(pColumnIndex);
  }

  @Override
  public void addColumn(String pColumnName, ISearchFunction pFunction) {
    fColumnNames.add(pColumnName);
    fColumnFunctions.add(pFunction);
  }

  @Override
  public ISearchExp getMainExpression() {
    // Null until setMainExpression has been called.
    return fMainExpression;
  }

  @Override
  public void setMainExpression(ISearchExp pExp) {
    fMainExpression = pExp;
  }

  @Override
  public ISearchContext getDefaultContext() {
    return fDefaultContext;
  }

  @Override
  public void setMaxResults(int pMaxResults) {
    fDefaultContext.setMaxResults(pMaxResults);
  }

  public void setStartOffset(int pStartOffset) {
    fDefaultContext.setStartOffset(pStartOffset);
  }
}
