/*
 * Holds the settings shared by activity expressions: a period operator and value, the activity
 * stages to keep, and the ordering, each with a fluent setter. initFromXml first reads them from
 * attributes, then returns ActSaxHandler, which can replace the period and stages with functions
 * from child elements. Because children are handled after attributes, a child element wins over
 * the matching attribute. Defaults are no operator, a NULL period, empty stages and ascending
 * order.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Base des expressions sur les activités (tâches) : une période (<code>period</code> avec l'opérateur
 * <code>opPeriod</code>, par ex. "lt=.lt" pour [min, max[), les étapes d'activité retenues (<code>actStages</code> :
 * "completed", "pending", "forthcoming" ; vide pour toutes) et l'ordre (<code>ordering</code> "asc" ou "desc").
 */
public abstract class ExpActBase extends ExpBase {

  /**
   * Normalized operator; null when unset or when the given text is not a known operator.
   */
  protected String fOpPeriod = null;

  protected ISearchFunction fPeriod = ConstantFunc.NULL;

  protected ISearchFunction fActStages = ConstantFunc.EMPTYSTRING;

  protected boolean fOrderingAscendant = true;

  public String getOpPeriod() {
    return fOpPeriod;
  }

  public ExpActBase setOpPeriod(String pOpPeriod) {
    // Normalizing lets OperatorNumbers compare operators by identity: "le" or "<=" is stored as
    // "lt=", the period form "lt=.lt" is kept, and unknown text becomes null.
    fOpPeriod = OperatorNumbers.getOperator(pOpPeriod);
    return this;
  }

  public ISearchFunction getPeriod() {
    return fPeriod;
  }

  public ExpActBase setPeriod(ISearchFunction pPeriod) {
    fPeriod = pPeriod;
    return this;
  }

  public ISearchFunction getActStages() {
    return fActStages;
  }

  public ExpActBase setActStages(ISearchFunction pActStages) {
    fActStages = pActStages;
    return this;
  }

  public boolean isOrderingAscendant() {
    return fOrderingAscendant;
  }

  public ExpActBase setOrderingAscendant(boolean pOrderingAscendant) {
    fOrderingAscendant = pOrderingAscendant;
    return this;
  }

  /** Lit les attributs communs aux expressions d'activités. */
  protected void initActFromXml(Attributes pAtts) throws Exception {
    String vOp = pAtts.getValue("opPeriod");
    if (vOp != null) setOpPeriod(vOp);
    String vPeriod = pAtts.getValue("period");
    // The raw attribute string becomes a constant function; it is not parsed into bounds here.
    if (vPeriod != null) fPeriod = new ConstantFunc(vPeriod);
    String vStages = pAtts.getValue("actStages");
    if (vStages != null) fActStages = new ConstantFunc(vStages);
    String vOrdering = pAtts.getValue("ordering");
    // Any value other than "desc", including "asc", means ascending; an absent attribute keeps the
    // current setting.
    if (vOrdering != null) fOrderingAscendant = !"desc".equals(vOrdering);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    initActFromXml(pAtts);
    // The handler is returned even when the attributes were complete, so child elements can still
    // override them.
    return new ActSaxHandler();
  }

  /**
   * Lit les fonctions <code>period</code> et <code>actStages</code> données en éléments fils.
   */
  public class ActSaxHandler extends SaxHandlerExpBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "period") {
        String vOp = pAttributes.getValue("opPeriod");
        // An opPeriod on the child element replaces one given on the parent's attributes.
        if (vOp != null) setOpPeriod(vOp);
        fPeriod = newFunc(pAttributes);
        return true;
      } else if (pLocalName == "actStages") {
        fActStages = newFunc(pAttributes);
        return true;
      }
      return false;
    }
  }
}
