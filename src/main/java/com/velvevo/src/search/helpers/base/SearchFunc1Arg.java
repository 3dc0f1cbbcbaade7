package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.func.DataFunc;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base des fonctions à un argument. L'argument est donné par l'attribut <code>dataKey</code> (une donnée de la
 * ligne) ou par un élément fils portant une fonction.
 */
public abstract class SearchFunc1Arg implements ISearchFunction {

  /**
   * Must be set before getCostFuncHint, listDataToProvide, compile or evaluate, which all call it.
   */
  protected ISearchFunction fArg1;

  public ISearchFunction getArg1() {
    return fArg1;
  }

  public void setArg1(ISearchFunction pArg1) {
    fArg1 = pArg1;
  }

  /** Crée une copie de cette fonction sur un autre argument (utilisé par la compilation). */
  protected abstract ISearchFunction cloneFunc(ISearchFunction pArg1);

  /** Le coût de l'argument, plus un pour cette étape (0 reste 0). */
  @Override
  public int getCostFuncHint() {
    int vCost = fArg1.getCostFuncHint();
    // For example, an argument cost of 3 gives 4, while an argument cost of 0 gives 0.
    return vCost == 0 ? 0 : vCost + 1;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
    fArg1.listDataToProvide(pDataKeys);
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    ISearchFunction vArg1 = fArg1.compile(pRequest, pExecutors);
    // Identity comparison: an unchanged argument keeps this instance, so compiling allocates
    // nothing.
    return vArg1 != fArg1 ? cloneFunc(vArg1) : this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vDataKey = pAtts.getValue("dataKey");
    if (vDataKey != null) {
      // dataKey takes priority, and child elements are then not read.
      fArg1 = new DataFunc(vDataKey);
      return null;
    }
    return new SaxHandlerExpBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // Any child element becomes the argument whatever its name, and with several the last one
        // wins.
        fArg1 = newFunc(pAttributes);
        return true;
      }
    };
  }
}
