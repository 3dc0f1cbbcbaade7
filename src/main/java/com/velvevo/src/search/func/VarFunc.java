/*
 * Returns a named variable of the search context at evaluation time. The name is fixed at
 * construction or read from XML, and compile returns this same instance with nothing precomputed.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Valeur d'une variable du contexte de recherche (attribut <code>name</code>, ou <code>var</code>).
 */
public class VarFunc implements ISearchFunction {

  protected String fVarName;

  public VarFunc() {
  }

  public VarFunc(String pVarName) {
    fVarName = pVarName;
  }

  public String getVarName() {
    return fVarName;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return pContext.getVariableValue(fVarName);
  }

  /** Constante pour une exécution donnée, mais inconnue à la compilation. */
  @Override
  public int getCostFuncHint() {
    // Costs the same as reading a row datum and more than a constant (0), since the value is only
    // known once an execution starts.
    return 1;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    fVarName = pAttributes.getValue("name");
    // name takes precedence over var when both are given; with neither, the name stays null.
    if (fVarName == null) fVarName = pAttributes.getValue("var");
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    return this;
  }
}
