package com.velvevo.s.co.transform.img;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.initapp.SystemPropsParser;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * Classe utilitaire pour aider à l'exécution de programme ImageMagick.
 * 
 */
public class ImageMagick {

  /**
   * When set, this system property overrides any path passed to setImBinFolderPath.
   */
  private static final String SYSPROP_IM_PATH = "imagemagick.path";

  /**
   * Initialisation du chemin d'accès du dossier <i>bin</i> du répertoire d'installation d'ImageMagick.
   * 
   * @param pPath
   *          le chemin d'accès vers le dossier <i>bin</i>.
   */
  public static void setImBinFolderPath(String pPath) {
    // A null path with no property becomes "", which makes getCommand return bare program names.
    // The cache is cleared so names resolve against the new folder.
    String vSystemPropsPath = SystemProps.getProperty(SYSPROP_IM_PATH);
    if (vSystemPropsPath != null) pPath = vSystemPropsPath;
    else if (pPath == null) pPath = "";
    sImBinFolderPath = SystemPropsParser.replaceProps(pPath);
    sMapCommand.clear();
  }

  /**
   * Récupère le lien d'exécution d'un des programmes ImageMagick.
   */
  public static String getCommand(String pCommand) throws Exception {
    // Initialised on first use, from the system property alone.
    if (sImBinFolderPath == null) setImBinFolderPath(null);
    // An empty folder returns the name unchecked, leaving the lookup to the operating system.
    if (sImBinFolderPath.length() == 0) return pCommand;
    String vPath = sMapCommand.get(pCommand);
    if (vPath != null) return vPath;
    else {
      // For example, on Windows, "C:\im" and "convert" give "C:\im\convert.exe"; elsewhere,
      // "/opt/im/bin" gives "/opt/im/bin/convert".
      if (ISWIN) {
        if (sImBinFolderPath.endsWith("\\") || sImBinFolderPath.endsWith("/")) {
          vPath = sImBinFolderPath + pCommand + ".exe";
        } else {
          vPath = sImBinFolderPath + "\\" + pCommand + ".exe";
        }
      } else if (sImBinFolderPath.endsWith("/")) vPath = sImBinFolderPath.concat(pCommand);
      else vPath = sImBinFolderPath + "/" + pCommand;
      File vResult = new File(vPath).getCanonicalFile();
      // Only existing files are cached, so a missing program fails again on every call.
      if (vResult.isFile()) {
        String vResultStr = vResult.getPath();
        sMapCommand.put(pCommand, vResultStr);
        return vResultStr;
      } else throw new Exception("ImageMagick executable not found at : " + vPath);
    }
  }

  /**
   * Lien vers le dossier <i>bin</i>.
   */
  protected static String                sImBinFolderPath = null;

  /**
   * Map des liens vers les programmes.
   */
  protected static Map<String, String>   sMapCommand      = new Hashtable<String, String>();

  /**
   * Influence la recherche des liens.
   */
  protected static final boolean         ISWIN            = System.getProperty("os.name").toLowerCase().startsWith("windows");
}
