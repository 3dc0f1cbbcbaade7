package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Lecture ligne à ligne d'un fichier texte (UTF-8) typé : sa première ligne est l'entête
 * "type[TAB]version" (voir {@link HTextFileWriter}).
 */
public class HTextFileReader {

  protected String fFile = null;

  protected String fVersion = null;

  protected BufferedReader fReader = null;

  /**
   * Ouvre pFile et vérifie que son entête est du type pFileType.
   */
  public HTextFileReader(String pFile, String pFileType) throws Exception {
    fFile = pFile;
    fReader = new BufferedReader(new InputStreamReader(new FileInputStream(pFile), "UTF-8"));
    try {
      // The header is consumed here, so hReadLine starts at the first line after it.
      String vHeader = fReader.readLine();
      // A leading byte-order mark (U+FEFF) is dropped, otherwise a file saved with one would never
      // match its type.
      if (vHeader != null && vHeader.length() > 0 && vHeader.charAt(0) == '\uFEFF') vHeader = vHeader.substring(1);
      String vType = vHeader;
      if (vHeader != null) {
        int vTab = vHeader.indexOf('\t');
        // Without a tab the whole line is the type and fVersion stays null.
        if (vTab >= 0) {
          vType = vHeader.substring(0, vTab);
          fVersion = vHeader.substring(vTab + 1);
        }
      }
      // An empty file gives a null header and fails here too.
      if (vType == null || !vType.equals(pFileType)) throw HLogMgr.hNewException("Le fichier '" + pFile + "' n'est pas de type '" + pFileType + "'.");
    } catch (Exception e) {
      // When the constructor throws, the caller never gets an instance to close, so the stream is
      // closed here.
      fReader.close();
      throw e;
    }
  }

  /** @return version lue dans l'entête (null si absente) */
  public String hGetVersion() {
    return fVersion;
  }

  /** @return la ligne suivante, null en fin de fichier */
  public String hReadLine() throws Exception {
    return fReader.readLine();
  }

  public void hClose() throws Exception {
    fReader.close();
  }
}
