/*
 * Stand-in for com.sun.star.lib.loader.InstallationFinder (LibreOffice's Java loader, shipped by Debian's
 * libreoffice-java-common but not served by Maven Central). Only the member the project calls: getPath(),
 * which finds the "program" folder of the LibreOffice installation of this machine.
 */
package com.sun.star.lib.loader;

import java.io.File;

public class InstallationFinder {

  private static final String SYSPROP_UNO_PATH = "com.sun.star.lib.loader.unopath";

  private static final String ENV_UNO_PATH = "UNO_PATH";

  private static final String[] DEFAULT_PATHS = { "/usr/lib/libreoffice/program", "/usr/lib64/libreoffice/program", "/usr/local/lib/libreoffice/program",
      "/opt/libreoffice/program", "/Applications/LibreOffice.app/Contents/MacOS", "C:\\Program Files\\LibreOffice\\program" };

  private InstallationFinder() {
  }

  /**
   * @return the folder holding the office executable (soffice), or null if no installation is found. Looked up
   *         in order: the system property com.sun.star.lib.loader.unopath, the UNO_PATH environment variable, the
   *         usual installation folders (including /opt/libreoffice*), then a soffice found on the PATH.
   */
  public static String getPath() {
    String vPath = System.getProperty(SYSPROP_UNO_PATH);
    if (isProgramFolder(vPath)) return vPath;
    vPath = System.getenv(ENV_UNO_PATH);
    if (isProgramFolder(vPath)) return vPath;
    // LibreOffice's class also looks in the Windows registry; this stub has no registry lookup.
    for (String vDefault : DEFAULT_PATHS) {
      if (isProgramFolder(vDefault)) return vDefault;
    }
    File[] vOpt = new File("/opt").listFiles();
    if (vOpt != null) {
      for (File vDir : vOpt) {
        if (vDir.getName().startsWith("libreoffice")) {
          File vProgram = new File(vDir, "program");
          if (isProgramFolder(vProgram.getPath())) return vProgram.getPath();
        }
      }
    }
    String vEnvPath = System.getenv("PATH");
    if (vEnvPath != null) {
      for (String vDir : vEnvPath.split(File.pathSeparator)) {
        File vExe = new File(vDir, "soffice");
        if (vExe.isFile()) {
          try {
            File vReal = vExe.getCanonicalFile().getParentFile();
            if (isProgramFolder(vReal.getPath())) return vReal.getPath();
          } catch (Exception e) {
            // not resolvable: try the next folder
          }
        }
      }
    }
    return null;
  }

  private static boolean isProgramFolder(String pPath) {
    if (pPath == null || pPath.length() == 0) return false;
    File vDir = new File(pPath);
    return new File(vDir, "soffice").exists() || new File(vDir, "soffice.bin").exists() || new File(vDir, "soffice.exe").exists();
  }
}
