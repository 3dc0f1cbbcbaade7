/*
 * Per-source BDP settings, in which fRefreshOnItemOnly copies the static default current at each
 * construction.
 */
package com.velvevo.m.bdp.source;

public class XSourceBdpParams {
  public static boolean sRefreshOnItemOnly = true;
  
  protected String fCodeModuleDeleg = null;
  protected boolean fModeRefreshAuto = true;
  protected boolean fShowOnlyItemWithModuleDeleg = false;
  protected boolean fRefreshOnItemOnly = sRefreshOnItemOnly;
}
