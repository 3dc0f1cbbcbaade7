/*
 * A unary sub-expression that only adds its identifier "Not".
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpUnarySubBase;

public class Not extends ExpUnarySubBase {
  public static String ID = "Not";

  @Override
  public String getIdExp() {
    return ID;
  }

}
