package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Valeur d'une donnée (clé <code>dataKey</code>) de la ligne de résultat courante. La clé est déclarée à la
 * compilation de la requête pour que les expressions la fournissent.
 */
public class DataFunc implements ISearchFunction {

  protected String fDataKey;

  public DataFunc() {
  }

  public DataFunc(String pDataKey) {
    // Keys are interned here and in initFromXml, so equal keys share one reference.
    fDataKey = pDataKey != null ? pDataKey.intern() : null;
  }

  public String getDataKey() {
    return fDataKey;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    // A null key gives null without touching the current row.
    if (fDataKey == null) return null;
    try {
      return pContext.getCurrentRow().getData(fDataKey);
    } catch (Exception e) {
      // evaluate declares no checked exceptions, so failures are wrapped in TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  /** Lecture d'une donnée de la ligne : coût faible mais non nul (dépend de la ligne). */
  @Override
  public int getCostFuncHint() {
    return 1;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
    // Only a non-null key is declared. A DataFunc without a key asks for no data.
    if (fDataKey != null) pDataKeys.add(fDataKey);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    String vDataKey = pAttributes.getValue("dataKey");
    fDataKey = vDataKey != null ? vDataKey.intern() : null;
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    return this;
  }

  @Override
  public String toString() {
    return "Data(" + fDataKey + ")";
  }
}
