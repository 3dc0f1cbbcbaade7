package com.velvevo.s.eventlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Enregistre dans des fichiers les événements d'un EventLogger.
 * <p>
 * Les fichiers "eventlog-AAAAMMJJ-HHmmss-SSS.log" sont écrits dans le dossier racine, en UTF-8, un
 * événement par ligne : "ts=&lt;date en ms&gt;" puis les champs "nom=valeur", séparés par des
 * tabulations, noms et valeurs encodés comme dans une url. Un nouveau fichier est commencé quand le
 * fichier courant contient fFileThreshold événements.
 * </p>
 */
public class EventLogRecorder {

  public static final String FILE_PREFIX = "eventlog-";
  public static final String FILE_SUFFIX = ".log";
  public static final String FIELD_TIMESTAMP = "ts";

  protected File fFolderRoot = null;

  /** Nombre d'événements par fichier. */
  protected int fFileThreshold = 10000;

  protected EventLogger fLogger = null;

  protected File fCurrentFile = null;
  protected Writer fWriter = null;
  protected int fCountInFile = 0;

  public void setFolderRoot(File pFolderRoot) {
    fFolderRoot = pFolderRoot;
  }

  /**
   * A threshold of 0 or less turns rotation off, and every event goes to the current file.
   */
  public void setFileThreshold(int pFileThreshold) {
    fFileThreshold = pFileThreshold;
  }

  /**
   * Enregistre désormais les événements de pLogger (le dossier racine est créé s'il n'existe pas).
   */
  public synchronized void startRecord(EventLogger pLogger) throws Exception {
    // Both checks run before the previous logger is detached. A failure therefore leaves the
    // current registration in place.
    if (fFolderRoot == null) throw new IllegalStateException("EventLogRecorder : no folder root.");
    if (!fFolderRoot.isDirectory() && !fFolderRoot.mkdirs()) throw new IllegalStateException("EventLogRecorder : can't create " + fFolderRoot);
    // A recorder listens to one logger at a time. Restarting on the same logger removes it and
    // adds it again.
    if (fLogger != null) fLogger.removeRecorder(this);
    fLogger = pLogger;
    pLogger.addRecorder(this);
  }

  /** Ecrit l'événement (le fichier est vidé à chaque événement). */
  public synchronized void record(IEventLog pLog) throws Exception {
    // The first file is opened by the first event, not by startRecord. With a threshold of 3, the
    // 4th event starts a new file.
    if (fWriter == null || (fFileThreshold > 0 && fCountInFile >= fFileThreshold)) xNewFile();
    StringBuilder vLine = new StringBuilder(128);
    vLine.append(FIELD_TIMESTAMP).append('=').append(pLog.getTimeStamp());
    for (String[] vField : pLog.getFields()) {
      // A null value is written as "name=". Encoding turns tabs and newlines into %09 and %0A, so
      // field content cannot break the tab and line layout.
      vLine.append('\t').append(URLEncoder.encode(vField[0], "UTF-8")).append('=').append(vField[1] == null ? "" : URLEncoder.encode(vField[1], "UTF-8"));
    }
    vLine.append('\n');
    fWriter.write(vLine.toString());
    fWriter.flush();
    fCountInFile++;
  }

  protected void xNewFile() throws Exception {
    xCloseFile();
    String vName = FILE_PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + FILE_SUFFIX;
    File vFile = new File(fFolderRoot, vName);
    // Deux fichiers commencés dans la même milliseconde : suffixe numérique.
    for (int i = 1; vFile.exists(); i++) {
      // If "eventlog-…-SSS.log" exists, "-1" is inserted before ".log", then "-2", and so on.
      vFile = new File(fFolderRoot, vName.substring(0, vName.length() - FILE_SUFFIX.length()) + '-' + i + FILE_SUFFIX);
    }
    fCurrentFile = vFile;
    fWriter = new OutputStreamWriter(new FileOutputStream(vFile, true), "UTF-8");
    fCountInFile = 0;
  }

  protected void xCloseFile() throws Exception {
    if (fWriter != null) {
      try {
        fWriter.close();
      } finally {
        // The writer is cleared even if close throws, so the next event opens a fresh file.
        fWriter = null;
      }
    }
  }
}
