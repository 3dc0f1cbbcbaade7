package com.velvevo.src.search.exp.act;

import com.velvevo.src.search.helpers.base.ExpActBase;

/**
 * Expression sur les activités : voir {@link ExpActBase} pour la période, les étapes et l'ordre.
 */
public class OccurencesTouchedContents extends ExpActBase {

  /**
   * Identifier that getIdExp returns. Every criterion is inherited from ExpActBase.
   */
  public static String ID = "OccurencesTouchedContents";

  @Override
  public String getIdExp() {
    return ID;
  }
}
