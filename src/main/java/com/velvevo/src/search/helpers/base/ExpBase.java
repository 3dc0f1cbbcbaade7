package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

/**
 * Base des expressions de recherche sans sous-expression : le visiteur ne visite que l'expression elle-même.
 */
public abstract class ExpBase implements ISearchExp {

  @Override
  public boolean acceptExpVisitor(ISearchExp.IExpVisitor pVisitor) throws Exception {
    // A leaf expression has no children, so the visitor's answer is returned directly.
    return pVisitor.visitExp(this);
  }

  @Override
  public String toString() {
    return "<exp type=\"" + getIdExp() + "\"/>";
  }
}
