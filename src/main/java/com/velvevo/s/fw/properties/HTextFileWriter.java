package com.velvevo.s.fw.properties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Ecriture ligne à ligne d'un fichier texte (UTF-8) typé : la première ligne est l'entête
 * "type[TAB]version" relue par {@link HTextFileReader}.
 */
public class HTextFileWriter {

  protected BufferedWriter fWriter = null;

  public HTextFileWriter(String pFile, String pFileType, String pVersion) throws Exception {
    File vFile = new File(pFile);
    // Missing parent directories are created first. A bare file name has no parent and is written
    // in the current directory.
    if (vFile.getParentFile() != null) vFile.getParentFile().mkdirs();
    fWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vFile), "UTF-8"));
    // With a null version only the type is written, and the reader reads it back with a null
    // version.
    fWriter.write(pVersion != null ? pFileType + '\t' + pVersion : pFileType);
    fWriter.write('\n');
  }

  public void hWriteLine(CharSequence pLine) throws Exception {
    // Writer.append writes the text "null" for a null line.
    fWriter.append(pLine);
    fWriter.write('\n');
  }

  public void hClose() throws Exception {
    fWriter.close();
  }
}
