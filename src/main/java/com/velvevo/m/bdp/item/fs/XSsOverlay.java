/*
 * Holds three public strings, all null until a caller sets them.
 */
package com.velvevo.m.bdp.item.fs;

public class XSsOverlay {
  public String fSpaceSs = null;
  public String fCodeeSs = null;
  public String fContentOverlay = null;
}
