/*
 * Reuses LastModif unchanged, only reporting the identifier "TreeLastModif".
 */
package com.velvevo.src.search.exp;

public class TreeLastModif extends LastModif {
  public static String ID = "TreeLastModif";

  @Override
  public String getIdExp() {
    return ID;
  }

}
