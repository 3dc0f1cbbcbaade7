/*
 * Represents one search result identified by a URI, resolving its content lazily from the
 * context's source server and caching data per key. getSrcNode tries the content itself, then its
 * node aspect, then a lookup from the server's root node. Column values are evaluated with this
 * row pushed as the context's current row, so column functions read their data from it. A cursor
 * walks the compiled request's data keys through startIterate, nextDataKey and
 * nextUnfilledDataKey, and resetDatas clears both the cache and the cursor.
 */
package com.velvevo.src.search.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ligne de résultat désignée par une uri : le contenu est recherché dans la source du contexte à la première
 * demande. Les données (voir {@link com.velvevo.src.feature.fields.SrcFeatureFields}) sont calculées à la demande
 * et gardées ; les colonnes sont évaluées avec cette ligne comme ligne courante.
 */
public class ResultRow implements ISearchResultRow.ISearchResultRowInternal {

  /**
   * Shared empty array returned when the request does not expose data keys.
   */
  protected static final String[] EMPTY_KEYS = new String[0];

  protected String fUri;

  protected ISearchContext.ISearchContextInternal fContext;

  protected ISrcContent fContent;

  /**
   * Created on the first setData; a key stored with a null value still counts as filled.
   */
  protected Map<String, Object> fDatas;

  /**
   * Position in getDataKeys, shared by nextDataKey and nextUnfilledDataKey.
   */
  protected int fCursor = 0;

  public ResultRow(String pUri, ISearchContext.ISearchContextInternal pContext) {
    fUri = pUri;
    fContext = pContext;
  }

  @Override
  public String getRowUri() {
    return fUri;
  }

  @Override
  public ISearchContext.ISearchContextInternal getContext() {
    return fContext;
  }

  @Override
  public ISrcContent getSrcContent() throws Exception {
    if (fContent == null) {
      ISrcServer vServer = fContext.getSrcFrom();
      // With no server or no URI, ISrcContent.NULL is stored, so the later calls reuse it and do
      // not repeat the lookup.
      fContent = vServer != null && fUri != null ? vServer.findContentByUri(fUri) : ISrcContent.NULL;
    }
    return fContent;
  }

  @Override
  public ISrcNode getSrcNode() throws Exception {
    ISrcContent vContent = getSrcContent();
    if (vContent instanceof ISrcNode) return (ISrcNode) vContent;
    ISrcNode vNode = vContent.getAspect(ISrcNode.TYPE);
    if (vNode != null) return vNode;
    ISrcServer vServer = fContext.getSrcFrom();
    ISrcNode vRoot = vServer != null ? vServer.getAspect(ISrcNode.TYPE) : null;
    // ISrcNode.NULL is returned when no node can be found.
    return vRoot != null && fUri != null ? vRoot.findNodeByUri(fUri) : ISrcNode.NULL;
  }

  @Override
  public IAct getAct() throws Exception {
    return getSrcContent().getAspect(IAct.TYPE);
  }

  @Override
  public Object getColumnValue(String pColumnName) throws Exception {
    List<String> vNames = fContext.getRequest().getColumnNames();
    int vIdx = vNames.indexOf(pColumnName);
    // A column name the request does not declare gives null instead of an error.
    if (vIdx < 0) return null;
    return getColumnValue(vIdx);
  }

  @Override
  public Object getColumnValue(int pColumnIndex) throws Exception {
    // The pop in finally keeps the context's row stack balanced even when the column function
    // throws.
    fContext.pushCurrentRow(this);
    try {
      return fContext.getRequest().getColumnFunction(pColumnIndex).evaluate(fContext);
    } finally {
      fContext.popCurrentRow();
    }
  }

  // ---- collecte des données

  /** Clés de données déclarées par la requête. */
  protected String[] getDataKeys() {
    ISearchRequestCompiled vReq = fContext.getRequest();
    // Other request types expose no keys, so iteration ends at once.
    if (vReq instanceof ISearchRequestCompiled.ISearchRequestCompiledInternal) return ((ISearchRequestCompiled.ISearchRequestCompiledInternal) vReq).getDataKeys();
    return EMPTY_KEYS;
  }

  /** Valeur de la donnée : fournie par une expression, sinon calculée depuis le contenu puis gardée. */
  @Override
  public Object getData(String pKey) {
    // containsKey is used instead of a null check, so a cached null value is not computed again.
    if (fDatas != null && fDatas.containsKey(pKey)) return fDatas.get(pKey);
    Object vValue;
    try {
      vValue = SrcFeatureFields.getField(getSrcContent(), pKey);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    // Caches the computed value; a second getData("x") returns it without calling SrcFeatureFields
    // again.
    setData(pKey, vValue);
    return vValue;
  }

  @Override
  public void setData(String pKey, Object pValue) {
    if (fDatas == null) fDatas = new HashMap<String, Object>();
    fDatas.put(pKey, pValue);
  }

  @Override
  public boolean isDataUnfilled(String pKey) {
    return fDatas == null || !fDatas.containsKey(pKey);
  }

  @Override
  public void startIterate() {
    fCursor = 0;
  }

  @Override
  public String nextDataKey() {
    String[] vKeys = getDataKeys();
    // Returns null once past the end: with keys [a, b], successive calls give a, b, null.
    return fCursor < vKeys.length ? vKeys[fCursor++] : null;
  }

  @Override
  public String nextUnfilledDataKey() {
    String[] vKeys = getDataKeys();
    // Filled keys are skipped and the cursor moves past them, so a following nextDataKey resumes
    // after the key returned here.
    while (fCursor < vKeys.length) {
      String vKey = vKeys[fCursor++];
      if (isDataUnfilled(vKey)) return vKey;
    }
    return null;
  }

  @Override
  public void resetDatas() {
    // Dropping the map makes every key unfilled, so the next getData recomputes it.
    fDatas = null;
    fCursor = 0;
  }

  @Override
  public String toString() {
    return "<row uri=\"" + fUri + "\"/>";
  }
}
