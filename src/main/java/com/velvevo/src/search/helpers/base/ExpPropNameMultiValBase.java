package com.velvevo.src.search.helpers.base;

import org.xml.sax.Attributes;

/**
 * Base des expressions portant sur une propriété pouvant avoir plusieurs valeurs. L'attribut
 * <code>multiValued</code> indique comment combiner les tests sur chacune des valeurs.
 */
public abstract class ExpPropNameMultiValBase extends ExpPropNameBase {

  /**
   * Combinaison des tests sur les valeurs d'une propriété multivaluée.
   */
  public static enum MultiValued {
    /** La propriété satisfait l'expression si au moins une valeur la satisfait. */
    any,
    /** La propriété satisfait l'expression si toutes ses valeurs la satisfont. */
    all
  }

  /**
   * any is kept when the attribute is missing or empty.
   */
  protected MultiValued fMultiValued = MultiValued.any;

  public MultiValued getMultiValued() {
    return fMultiValued;
  }

  public ExpPropNameMultiValBase setMultiValued(MultiValued pMultiValued) {
    fMultiValued = pMultiValued;
    return this;
  }

  /** Lit l'attribut <code>multiValued</code> ("any" par défaut). */
  public void initMultiValued(Attributes pAtts) {
    String vMulti = pAtts.getValue("multiValued");
    // valueOf is case-sensitive and throws IllegalArgumentException for anything other than "any"
    // or "all".
    if (vMulti != null && vMulti.length() > 0) fMultiValued = MultiValued.valueOf(vMulti);
  }
}
