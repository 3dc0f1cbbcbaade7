/*
 * A path-start expression that adds only its identifier "Path".
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

public class Path extends ExpStartPathBase {
  public static String ID = "Path";

  @Override
  public String getIdExp() {
    return ID;
  }

}
