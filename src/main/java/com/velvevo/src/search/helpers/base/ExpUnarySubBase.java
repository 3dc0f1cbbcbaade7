package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Base des expressions portant sur une sous-expression (Not, OccurencesSubExp...). En XML, la sous-expression est
 * le premier élément fils (<code>exp</code>, <code>and</code>, <code>or</code> ou <code>not</code>).
 */
public abstract class ExpUnarySubBase extends ExpBase {

  /**
   * While null, visiting covers only this expression.
   */
  protected ISearchExp fSubExp = null;

  public ISearchExp getSubExp() {
    return fSubExp;
  }

  public ExpUnarySubBase setSubExp(ISearchExp pSubExp) {
    fSubExp = pSubExp;
    return this;
  }

  /** Visite cette expression puis, si le visiteur le demande, la sous-expression. */
  @Override
  public boolean acceptExpVisitor(ISearchExp.IExpVisitor pVisitor) throws Exception {
    if (!pVisitor.visitExp(this)) return false;
    // A missing sub-expression counts as a completed visit and returns true.
    return fSubExp == null || fSubExp.acceptExpVisitor(pVisitor);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    return new UnarySubExpSaxHandler();
  }

  /**
   * Lit la sous-expression dans les éléments fils de premier niveau.
   */
  public class UnarySubExpSaxHandler extends SaxHandlerExpBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Each matching direct child replaces fSubExp, so with several children the last one is
      // kept.
      if (fDepthTag == 1 && (pLocalName == "exp" || pLocalName == "and" || pLocalName == "or" || pLocalName == "not")) {
        fSubExp = newExp(pUri, pLocalName, pQName, pAttributes);
        return true;
      }
      return false;
    }
  }
}
