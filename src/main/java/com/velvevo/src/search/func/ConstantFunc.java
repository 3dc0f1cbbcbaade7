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
 * Fonction de valeur constante. En XML (<code>func="Constant"</code>), la valeur est donnée par l'attribut
 * <code>value</code> (une chaîne).
 */
public class ConstantFunc implements ISearchFunction {

  /** Constante null. */
  public static final ConstantFunc NULL = new ConstantFunc(null);

  /** Chaîne vide. */
  public static final ConstantFunc EMPTYSTRING = new ConstantFunc("");

  /** Entier 0. */
  public static final ConstantFunc ZEROINT = new ConstantFunc(Integer.valueOf(0));

  protected Object fValue;

  /**
   * The value stays null until initFromXml reads it.
   */
  public ConstantFunc() {
  }

  public ConstantFunc(Object pValue) {
    fValue = pValue;
  }

  public Object getValue() {
    return fValue;
  }

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    return fValue;
  }

  /** Une constante ne coûte rien : elle peut être évaluée une seule fois, à la compilation. */
  @Override
  public int getCostFuncHint() {
    return 0;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    // The value attribute is read as a string, so a constant from XML is always a String or null,
    // never an Integer like ZEROINT.
    fValue = pAttributes.getValue("value");
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    // The same instance is returned, so shared constants such as EMPTYSTRING are reused by every
    // request.
    return this;
  }

  @Override
  public String toString() {
    return "Constant(" + fValue + ")";
  }
}
