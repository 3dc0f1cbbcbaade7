/*
 * Runs a nested search for each current row and turns its result rows into one delimited string.
 * initFromXml reads the separators and returns a request handler that parses the child request.
 * compile then builds the compiled sub-request from it and a copy of the executor list, so compile
 * must run before evaluate. Each evaluation creates a new sub-context seeded with the outer
 * source, the alias resolver and the current row, and the JSON subclass reuses this same path.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.RequestSaxHandler;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Résultat d'une sous-requête (élément fils <code>request</code>) exécutée pour la ligne courante, mis en forme en
 * CSV : une ligne par résultat, colonnes séparées par <code>colSep</code> (',' par défaut), lignes par
 * <code>rowSep</code> ('\n' par défaut). Les chemins relatifs de la sous-requête partent de la ligne courante.
 */
public class SubRequest2CsvFunc implements ISearchFunction {

  /**
   * Kept so that the request it parses can be fetched lazily once the XML fragment is complete.
   */
  protected RequestSaxHandler fRequestHandler;

  protected ISearchRequest fRequest;

  protected ISearchRequestCompiled fCompiled;

  protected String fColSep = ",";

  protected String fRowSep = "\n";

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    String vColSep = pAttributes.getValue("colSep");
    if (vColSep != null) fColSep = vColSep;
    String vRowSep = pAttributes.getValue("rowSep");
    if (vRowSep != null) fRowSep = vRowSep;
    fRequestHandler = new RequestSaxHandler();
    return fRequestHandler;
  }

  protected ISearchRequest getSubRequest() {
    // The request is taken from the handler once and cached; before initFromXml both fields are
    // null and null is returned.
    if (fRequest == null && fRequestHandler != null) fRequest = fRequestHandler.getRequest();
    return fRequest;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    try {
      // The executor list is copied, so the sub-request does not hold the caller's list object.
      fCompiled = new RequestCompiled(getSubRequest(), new ArrayList<ISearchExecutor>(pExecutors));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return this;
  }

  /** Exécute la sous-requête avec la ligne courante comme point de départ des chemins relatifs. */
  protected Iterator<ISearchResultRow> executeSubRequest(ISearchContext.ISearchContextInternal pContext) throws Exception {
    ISearchContext vSubContext = fCompiled.newContext();
    // The outer source and alias resolver are carried over so the sub-request resolves names the
    // same way as the outer request.
    vSubContext.setSrcFrom(pContext.getSrcFrom());
    vSubContext.setAliasResolver(pContext.getAliasResolver());
    ISearchResultRow.ISearchResultRowInternal vRow = pContext.getCurrentRow();
    // Pushing the outer row makes it the starting point of the sub-request's relative paths. The
    // push is skipped when there is no current row or the context is not the internal kind.
    if (vRow != null && vSubContext instanceof ISearchContext.ISearchContextInternal) {
      ((ISearchContext.ISearchContextInternal) vSubContext).pushCurrentRow(vRow);
    }
    return fCompiled.executeSearch(vSubContext);
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      StringBuilder vSb = new StringBuilder();
      // The column count comes from the compiled sub-request, so every row gets the same number of
      // fields, with an empty field for null.
      int vCols = fCompiled.getColumnNames().size();
      Iterator<ISearchResultRow> vIt = executeSubRequest(pContext);
      boolean vFirstRow = true;
      while (vIt.hasNext()) {
        ISearchResultRow vRow = vIt.next();
        // Separators go only between rows: rows (a,b) and (c,d) give "a,b\nc,d" with no trailing
        // separator, and no rows give "".
        if (!vFirstRow) vSb.append(fRowSep);
        vFirstRow = false;
        for (int i = 0; i < vCols; i++) {
          if (i > 0) vSb.append(fColSep);
          appendCsvValue(vSb, vRow.getColumnValue(i));
        }
      }
      return vSb.toString();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /** Une valeur contenant un séparateur, un guillemet ou un saut de ligne est mise entre guillemets. */
  protected void appendCsvValue(StringBuilder pSb, Object pValue) {
    // Null writes nothing, so it reads the same as an empty string.
    if (pValue == null) return;
    String vStr = pValue.toString();
    // A line feed is checked apart from fRowSep because a custom row separator may differ. A value
    // a,b becomes "a,b", and inner quotes are doubled inside the quoting.
    if (vStr.contains(fColSep) || vStr.contains(fRowSep) || vStr.indexOf('"') >= 0 || vStr.indexOf('\n') >= 0) {
      pSb.append('"').append(vStr.replace("\"", "\"\"")).append('"');
    } else {
      pSb.append(vStr);
    }
  }

  @Override
  public int getCostFuncHint() {
    // The highest cost shown here, because each evaluation runs a full search.
    return 100;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }
}
