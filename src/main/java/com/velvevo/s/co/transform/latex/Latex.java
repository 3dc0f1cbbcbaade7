/*
 * Resolves a LaTeX tool name to the command to run. With no bin folder set, the bare name is
 * returned for lookup through PATH. Otherwise it builds a path inside the folder, checks that the
 * file exists, and caches the canonical path per command in shared static state.
 */
package com.velvevo.s.co.transform.latex;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class Latex {

  public static void setLatexBinFolderPath(String pPath) {
    sLatexBinFolderPath = pPath;
    // Clearing the cache stops paths built for the previous folder from being returned.
    sMapCommand.clear();
  }

  public static String getCommand(String pCommand) throws Exception {
    if ((sLatexBinFolderPath == null) || (sLatexBinFolderPath.length()   == 0)) {
      // Cas ou l'exécutable latex est accessible avec le PATH.
      return pCommand;
    }
    String vPath = sMapCommand.get(pCommand);
    if (vPath != null) {
      return vPath;
    }
    // E.g. folder "C:\tex\bin" and "latex" give "C:\tex\bin\latex.exe"; elsewhere "/usr/bin" gives
    // "/usr/bin/latex".
    if (ISWIN) {
      if (sLatexBinFolderPath.endsWith("\\") || sLatexBinFolderPath.endsWith("/")) {
        vPath = sLatexBinFolderPath + pCommand +".exe";
      } else {
        vPath = sLatexBinFolderPath + "\\" + pCommand +".exe";
      }
    } else {
      if (sLatexBinFolderPath.endsWith("/")) {
        vPath = sLatexBinFolderPath.concat(pCommand);
      } else {
        vPath = sLatexBinFolderPath + "/" + pCommand;
      }
    }
    // Only existing files are cached, so a missing executable throws again on every call.
    File vResult = new File(vPath).getCanonicalFile();
    if (vResult.isFile()) {
      String vResultStr = vResult.getPath();
      sMapCommand.put(pCommand, vResultStr);
      return vResultStr;
    } else {
      throw new Exception("LaTeX executable not found at : "+vPath);
    }
  }

  protected static String sLatexBinFolderPath = null;
  protected static Map<String, String> sMapCommand = new Hashtable<String, String>();

  /**
   * Computed once at class load from the JVM's os.name property.
   */
  protected static final boolean ISWIN = System.getProperty("os.name").toLowerCase().startsWith("windows");
}
