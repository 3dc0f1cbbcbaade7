/*
 * A path-start expression that only reports the identifier "LinkParentsOutOfFolder".
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

public class LinkParentsOutOfFolder extends ExpStartPathBase {
  public static String ID = "LinkParentsOutOfFolder";

  @Override
  public String getIdExp() {
    return ID;
  }
}
