package com.velvevo.s.co.transform.oo;

import com.sun.star.lib.loader.InstallationFinder;

/**
 * Trouve le dossier "program" de l'installation OpenOffice/LibreOffice de la machine (celui de soffice).
 */
public class OoFinder {

  /**
   * @return le dossier program de l'installation, null si aucune n'est trouvée
   */
  public static String getPath() {
    // Each call searches again, because nothing is cached here.
    return InstallationFinder.getPath();
  }
}
