/*
 * A list sub-expression whose only own behaviour is reporting "Or".
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpListSubBase;

public class Or extends ExpListSubBase {
  public static String ID = "Or";

  @Override
  public String getIdExp() {
    return ID;
  }

}
