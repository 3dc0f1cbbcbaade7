package com.velvevo.s.co.transform.ffmpeg;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe utilitaire pour exécuter les commandes de FFmpeg.
 * 
 */
public class FFmpeg {

  /** Nombre maximum d'exécution de FFmpeg simultanées. */
  protected static int sMaxConcurrentExecutions = 3;

  /** Sémaphore de gestion des exécutions permises. */
  protected static volatile Semaphore sExecutionsPermits = new Semaphore(sMaxConcurrentExecutions);

  /**
   * Définit le nombre maximum d'exécutions de FFmpeg simultanées.
   * 
   * @param pMax Nombre maximum d'exécutions.
   */
  public static void setMaxConcurrentExecutions(int pMax) {
    // A new semaphore replaces the old one. Runs that already hold permits return them to the old
    // semaphore, so for a while old and new runs together can exceed pMax.
    sMaxConcurrentExecutions = pMax;
    sExecutionsPermits = new Semaphore(pMax);
  }

  /** Chemin d'accès à l'exécutable FFmpeg. */
  protected static String sExePath = "ffmpeg";

  /**
   * Définit le chemin d'accès à l'exécutable FFmpeg.
   * 
   * @param pPath Chemin d'accès à l'exécutable.
   */
  public static void setExePath(String pPath) {
    // The path is stored after SystemPropsParser.replaceProps, not as given.
    sExePath = SystemPropsParser.replaceProps(pPath);
  }

  /** Expression rationnelle de détection de l'entrée FFmpeg. */
  protected static Pattern sInputPattern = Pattern.compile("^Input #0, (\\w+(?:,\\w+)*), from '(.+)':$");

  /** Expression rationnelle de détection des métadonnées FFmpeg. */
  protected static Pattern sMetadataPattern = Pattern.compile("^\\s+Metadata:$");

  /** Expression rationnelle de détection de la durée FFmpeg. */
  protected static Pattern sDurationPattern = Pattern.compile("^\\s{2}Duration: (\\d\\d):(\\d\\d):(\\d\\d\\.\\d+), (.+)$");

  /** Expression rationnelle de détection du flux FFmpeg. */
  protected static Pattern sStreamPattern = Pattern.compile("^\\s{2,4}Stream #.+?: (Audio|Video|Data): (\\w+)(?: .+?)?, (.+)$");

  /** Expression rationnelle de détection du débit FFmpeg. */
  protected static Pattern sBitRatePattern = Pattern.compile("^(?:bitrate: )?(\\d+(?:.\\d+)?) kb/s(?: .*)?$");

  /** Expression rationnelle de détection de la dimension FFmpeg. */
  protected static Pattern sDimensionPattern = Pattern.compile("^(\\d+)x(\\d+)(?: .*)?$");

  /** Expression rationnelle de détection du nombre d'images par seconde FFmpeg. */
  protected static Pattern sFrameRatePattern = Pattern.compile("^(\\d+(?:.\\d+)?) fps$");

  /** Expression rationnelle de détection du taux d'échantillonage FFmpeg. */
  protected static Pattern sSamplingRatePattern = Pattern.compile("^(\\d+) Hz$");

  /**
   * Cette méthode exécute la commande FFmpeg avec les arguments de la commande passés en paramètre.
   * 
   * @param pOptions Paramètres de la commande FFmpeg.
   * @param pFailOnExitValue En cas d'erreur, appelle ou non une exception.
   * @return Le flux de sortie erreur (stderr) de l'exécution FFmpeg.
   * @throws Exception erreur.
   */
  public static StringBuilder exec(ArrayList<String> pOptions, boolean pFailOnExitValue) throws Exception {
    // The volatile field is copied so the permit goes back to the semaphore it came from, even if
    // setMaxConcurrentExecutions swaps it during the run.
    Semaphore vExecutionsPermits = sExecutionsPermits;
    // Blocks until a permit is free, so at most the configured number of processes run at once per
    // semaphore.
    vExecutionsPermits.acquire();
    try {
      // Compose la liste des arguments de la commande
      ArrayList<String> vArgs = new ArrayList<String>();
      vArgs.add(sExePath);
      vArgs.addAll(pOptions);

      Process vProcess = null;
      StringBuilder vErr = null;
      try {
        // Lance le processus FFmpeg et récupère son flux err
        vProcess = new ProcessBuilder(vArgs).start();
        // stderr is drained on another thread before waiting. Otherwise ffmpeg could stall on a
        // full pipe and the wait would never return.
        Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());

        // Attends le processus FFmpeg
        vProcess.waitFor();

        // Récupère le flux err
        vErr = vPipeErr.get();

        // Si le processus a échoué alors renvoi une exception
        if (vProcess.exitValue() != 0 && pFailOnExitValue) {
          // Thrown only so the catch below adds the command line and stderr to the message. A
          // nonzero exit is ignored when pFailOnExitValue is false.
          throw new IOException();
        }
        return vErr;
      } catch (Exception e) {
        // En cas d'échec ajoute la sortie stderr de FFmpeg au message de l'exception
        StringBuilder vMessage = new StringBuilder("FFmpeg processing failed:\n");
        // Arguments containing a space are quoted in the message, e.g. my file.mp4 is shown as "my
        // file.mp4", so the logged command can be rerun.
        for (String vArg : vArgs) {
          if (vArg.contains(" ")) {
            vArg = "\"" + vArg + "\"";
          }
          vMessage.append(vArg).append(" ");
        }
        // vErr is still null if starting the process or waiting failed before stderr was
        // collected.
        if(vErr != null) {
          vMessage.append("\n").append(vErr);
        }
        throw LogMgr.addMessage(e, vMessage.toString());
      }
    } finally {
      // In finally so the permit is returned on every path, including failures.
      vExecutionsPermits.release();
    }
  }

  /**
   * Retourne le fichier d'une source de transformation : le fichier d'un contenu (pour un noeud de
   * statut 2, celui de son contenu du même nom), ou la source elle-même si c'est un File.
   */
  public static File getSrcFile(Object pSrc) throws Exception {
    if (!(pSrc instanceof ISrcContent)) return (File) pSrc;
    ISrcContent vSrcContent = (ISrcContent) pSrc;
    if (pSrc instanceof ISrcNode && ((ISrcNode) pSrc).getContentStatus() == 2) {
      ISrcNode vSrcNode = (ISrcNode) pSrc;
      vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
    }
    String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
    if (vContentPath == null) throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
    return new File(vContentPath);
  }

  /**
   * Cette méthode extrait les informations d'un fichier multimédia.
   * 
   * @param pMediaFile Fichier media.
   * @return Les informations sur le fichier.
   * @throws Exception erreur.
   */
  public static MediaInfo getInfo(File pMediaFile) throws Exception {
    // Exécute FFmpeg avec le fichier media en entrée uniquement
    ArrayList<String> vOptions = new ArrayList<String>();
    vOptions.add("-i");
    // The Input line echoes this path, and it ends up in fFile.
    vOptions.add(pMediaFile.getCanonicalPath());
    // Given only an input, ffmpeg describes the file on stderr and then exits with an error, so
    // exec must not fail on the exit value.
    StringBuilder vOutput = exec(vOptions, false);

    // Extrait les informations de la sortie de la commande FFmpeg
    MediaInfo vMediaInfo = parseInfo(new BufferedReader(new StringReader(vOutput.toString())));
    if (vMediaInfo != null) {
      return vMediaInfo;
    }
    // Null from parseInfo means no input was recognized; the whole stderr goes into the exception.
    throw LogMgr.newException("Read properties from media failed:\n" + vOutput);
  }

  /**
   * Cette méthode extrait les informations d'un media depuis la sortie de FFmpeg.
   * 
   * @param pOutputReader Sortie de la commande FFmpeg.
   * @return Les informations sur le fichier ou {@code null} si non-déterminé.
   * @throws Exception erreur.
   */
  protected static MediaInfo parseInfo(BufferedReader pOutputReader) throws Exception {
    // Renvoi null si FFmpeg n'a pas détecté de média
    String vLine = null;
    try {
      // Skips everything before the first "Input #0" line. Reaching the end of the stream means
      // ffmpeg recognized no input.
      for (vLine = pOutputReader.readLine(); vLine != null && (!vLine.startsWith("Input #0")); vLine = pOutputReader.readLine());
      if (vLine == null) {
        return null;
      }
  
      // Instancie les informations du média
      MediaInfo vMediaInfo = new MediaInfo();
  
      // Extrait le nom du format et le chemin du média
      Matcher vMatcher = sInputPattern.matcher(vLine);
      // matches() must run before group(). For example, "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from
      // '/a/b.mp4':" gives format "mov,mp4,m4a,3gp,3g2,mj2" and file "/a/b.mp4".
      vMatcher.matches();
      vMediaInfo.fFormat = vMatcher.group(1);
      vMediaInfo.fFile = vMatcher.group(2);
  
      // Extrait les métadonnées du média
      vLine = pOutputReader.readLine();
      // The metadata block is optional. Entry lines are indented four spaces and split at the
      // first colon only, so "    title : a:b" gives title -> "a:b". The first line without that
      // indent stays in vLine.
      vMatcher = sMetadataPattern.matcher(vLine);
      if (vMatcher.matches()) {
        Map<String, String> vMetadatas = new HashMap<String, String>();
        for (vLine = pOutputReader.readLine(); vLine.startsWith("    "); vLine = pOutputReader.readLine()) {
          String[] vMetadata = vLine.split(":", 2);
          vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
        }
        vMediaInfo.fMetadatas = vMetadatas;
      }
  
      // Retrouve la ligne des propriétés du média
      vMatcher = sDurationPattern.matcher(vLine);
      // vLine already holds the line after the metadata block, so it is tested before any further
      // read.
      while (!vMatcher.matches()) {
        vLine = pOutputReader.readLine();
        vMatcher = sDurationPattern.matcher(vLine);
      }
      // Duration example: "00:01:30.50" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds.
      vMatcher.matches();
  
      // Extrait la durée du média
      vMediaInfo.fDuration =
          Integer.valueOf(vMatcher.group(1)) * 3600 + Integer.valueOf(vMatcher.group(2)) * 60 + Float.valueOf(vMatcher.group(3));
  
      // Extrait le débit du média
      String[] vDurationDetails = vMatcher.group(4).split(", ");
      // Group 4 is the rest of the line split on ", ", e.g. "start: 0.000000, bitrate: 1205 kb/s".
      // Only the bitrate item matches, giving 1205. Without it fBitRate stays -1.
      for (String vDurationDetail : vDurationDetails) {
        if ((vMatcher = sBitRatePattern.matcher(vDurationDetail)) != null && vMatcher.matches()) {
          vMediaInfo.fBitRate = Float.valueOf(vMatcher.group(1));
        }
      }
  
      // Retrouve la première ligne des flux du média
      vLine = pOutputReader.readLine();
      // Any lines between the duration line and the first stream line are skipped.
      vMatcher = sStreamPattern.matcher(vLine);
      while (!vMatcher.matches()) {
        vLine = pOutputReader.readLine();
        vMatcher = sStreamPattern.matcher(vLine);
      }
  
      // Extrait les propriétés des flux du média
      while (vMatcher.matches()) {
        // Extrait le type et le codec du flux
        String vStreamType = vMatcher.group(1);
        String vStreamCodec = vMatcher.group(2);
        // For "Video: h264 (High) (avc1), yuv420p, 1280x720, 1000 kb/s, 29.97 fps", the codec is
        // h264 and the details give 1280, 720, 1000 and 29.97.
        String[] vStreamDetails = vMatcher.group(3).split(", ");
  
        // Selon le type de flux extrait les informations propres au codec
        MediaInfo.StreamInfo vStreamInfo = null;
        if (vStreamType.equals("Video")) {
          // Extrait les informations vidéo du flux
          MediaInfo.VideoInfo vVideoInfo = new MediaInfo.VideoInfo();
          for (String vStreamDetail : vStreamDetails) {
            // Récupère la hauteur et la largeur de la vidéo
            if ((vMatcher = sDimensionPattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vVideoInfo.fWidth = Integer.valueOf(vMatcher.group(1));
              vVideoInfo.fHeight = Integer.valueOf(vMatcher.group(2));
            } else if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              // Récupère le débit de la vidéo
              vVideoInfo.fBitRate = Float.valueOf(vMatcher.group(1));
            } else if ((vMatcher = sFrameRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              // Récupère le nombre d'image par secondes de la vidéo
              vVideoInfo.fFrameRate = Float.valueOf(vMatcher.group(1));
            }
          }
          vStreamInfo = vVideoInfo;
        } else if (vStreamType.equals("Audio")) {
          // Extrait les informations audio du flux
          MediaInfo.AudioInfo vAudioInfo = new MediaInfo.AudioInfo();
          // For "aac, 44100 Hz, stereo, fltp, 128 kb/s", the details give 44100 Hz, 2 channels and
          // 128 kb/s. Layouts other than mono or stereo leave fChannels at 0.
          for (String vStreamDetail : vStreamDetails) {
            if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              // Récupère le débit audio
              vAudioInfo.fBitRate = Float.valueOf(vMatcher.group(1));
            } else if ((vMatcher = sSamplingRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              // Récupère la fréquence d'échantillonage audio
              vAudioInfo.fSamplingRate = Integer.valueOf(vMatcher.group(1));
            } else if (vStreamDetail.equals("mono")) {
              // Récupère le nombre de canaux audio
              vAudioInfo.fChannels = 1;
            } else if (vStreamDetail.equals("stereo")) {
              vAudioInfo.fChannels = 2;
            }
          }
          vStreamInfo = vAudioInfo;
        }
        if (vStreamInfo != null) {
          vStreamInfo.fCodec = vStreamCodec;
        }
  
        // Extrait les métadonnées du flux
        vLine = pOutputReader.readLine();
        // Stream metadata entries are indented six spaces, two more than media metadata.
        vMatcher = sMetadataPattern.matcher(vLine);
        if (vMatcher.matches()) {
          Map<String, String> vMetadatas = new HashMap<String, String>();
          for (vLine = pOutputReader.readLine(); vLine.startsWith("      "); vLine = pOutputReader.readLine()) {
            String[] vMetadata = vLine.split(":", 2);
            vMetadatas.put(vMetadata[0].trim(), vMetadata[1].trim());
          }
          if (vStreamInfo != null) {
            vStreamInfo.fMetadatas = vMetadatas;
          }
        }
  
        // Ajoute le flux aux propriétés du média
        if (vStreamInfo != null) {
          vMediaInfo.fStreamInfos.add(vStreamInfo);
        }
        // the loop goes on while the line after this stream (and its metadata) is another stream
        vMatcher = sStreamPattern.matcher(vLine);
      }
  
      // Détermine le format exact selon la première vidéo
      if (vMediaInfo.fFormat.equals("matroska,webm")) {
        // The combined matroska/webm name is narrowed: webm when the first video stream is vp8,
        // otherwise matroska, including audio-only files.
        MediaInfo.VideoInfo vFirstVideoInfo = vMediaInfo.getFirstVideoInfo();
        if (vFirstVideoInfo != null && vFirstVideoInfo.fCodec.equals("vp8")) {
          vMediaInfo.fFormat = "webm";
        } else {
          vMediaInfo.fFormat = "matroska";
        }
      } else if (vMediaInfo.fFormat.equals("mov,mp4,m4a,3gp,3g2,mj2")) {
        // The combined mov/mp4 family name is reported as mp4.
        vMediaInfo.fFormat = "mp4";
      }
  
      return vMediaInfo;
    } catch(Exception e) {
      // Any parse failure is rethrown with the last line read, to show where parsing stopped.
      throw LogMgr.addMessage(e, "Echec à l'extraction des propriétés : "+ vLine);
    }
  }

  /**
   * Flux de sortie de FFmpeg exécuté dans son thread.
   * 
   */
  static class FFmpegOutput extends Thread {
    /**
     * Instancie un nouveau flux de sortie de FFmpeg.
     * 
     * @param vProcess Le processus FFmpeg.
     */
    public FFmpegOutput(Process vProcess) {
      fProcess = vProcess;
    }

    /**
     * Retourne le lecteur de flux lié à la sortie de FFmpeg.
     * 
     * @return un BufferedReader.
     */
    public BufferedReader getReader() {
      // Reads a copy of the lines gathered so far; the full output is only there once the thread
      // has finished.
      return new BufferedReader(new StringReader(fBuffer.toString()));
    }

    @Override
    public String toString() {
      return fBuffer.toString();
    }

    /** Processus de FFmpeg. */
    protected Process fProcess;

    /** Buffer de sortie de FFmpeg. */
    protected StringBuilder fBuffer;

    @Override
    public void run() {
      // Reads the process's stderr line by line and ends each stored line with '\n', whatever the
      // original terminator.
      try {
        // Récupère le flux de sortie de FFmpeg
        InputStream vStream = fProcess.getErrorStream();
        BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream));
        fBuffer = new StringBuilder();

        // Stocke les lignes lues dans le flux
        String vLine = null;
        while ((vLine = vReader.readLine()) != null) {
          fBuffer.append(vLine).append('\n');
        }
      } catch (IOException e) {
        // The result of addMessage is discarded, so nothing is thrown; lines already buffered are
        // kept.
        LogMgr.addMessage(e, "Echec à la lecture de la sortie de FFmpeg.");
      }
    }
  }

}
