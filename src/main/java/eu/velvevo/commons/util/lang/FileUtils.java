package eu.velvevo.commons.util.lang;

import java.io.File;

/**
 * Utilitaires de fichiers.
 */
public abstract class FileUtils {

  /**
   * Supprime un fichier ou un dossier et tout son contenu, en réessayant (un fichier peut être
   * encore ouvert un court instant, notamment sous Windows).
   * @param pMaxTries nombre maximal d'essais, espacés de 100 ms.
   * @return true si tout a été supprimé.
   */
  public static boolean tryDeleteFiles(File pFile, int pMaxTries) {
    for (int i = 0; i < pMaxTries; i++) {
      if (xDelete(pFile)) return true;
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // After the last try, reports whether the file has gone in the meantime. A pMaxTries of zero
    // or less only performs this check.
    return !pFile.exists();
  }

  protected static boolean xDelete(File pFile) {
    if (!pFile.exists()) return true;
    File[] vChildren = pFile.listFiles();
    if (vChildren != null) {
      // Child results are ignored. A child left in place makes the folder delete fail, and the
      // result reports that.
      for (File vChild : vChildren) xDelete(vChild);
    }
    // Also counts as success when delete returned false but the file is gone anyway.
    return pFile.delete() || !pFile.exists();
  }
}
