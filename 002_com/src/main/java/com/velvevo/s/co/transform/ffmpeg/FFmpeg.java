/*
 * Runs the ffmpeg command on a file and turns the text it writes to its error stream into a
 * MediaInfo. exec puts the configured executable in front of the options and starts the process.
 * It empties the error stream on a separate FFmpegOutput thread and waits for both the process and
 * that thread before returning the captured text. getInfo passes "-i" and the canonical file path,
 * then hands a reader over that text to parseInfo. parseInfo walks the lines in a fixed order:
 * input header, optional metadata, duration line, then one block per stream. The executable path
 * is static state shared by every call and set through setExePath.
 */
package com.velvevo.s.co.transform.ffmpeg;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilisation de FFmpeg pour identifier des propriétés de fichiers (médias et autres)
 */
public class FFmpeg {
  
  /**
   * The default relies on ffmpeg being found on the system path; setExePath replaces it for every
   * later call because the field is shared by the whole class.
   */
  protected static String sExePath = "ffmpeg";
  
  /**
   * Chemin vers la commande ffmpeg.
   * 
   * Peut accepter des propriétés. Par exemple : ${sParelioRootPath}/medias/win/ffmpeg.exe
   * 
   */
  public static void setExePath(String pPath) {
    // Properties are substituted once, here, so exec always receives a path that is already
    // resolved.
    sExePath = SystemPropsParser.replaceProps(pPath);
  }
  
  /**
   * Collects the error stream of the process in memory, one line at a time. It must be started as
   * soon as the process starts so the pipe keeps being emptied and the process does not block on a
   * full buffer.
   */
  static class FFmpegOutput extends Thread {
    protected Process fProcess;
    
    /**
     * Created only when run starts, so getReader and toString may be used only after the thread
     * has run. Every line is stored with a '\n' ending, whatever the original line ending was.
     */
    protected StringBuilder fBuffer;
    
    /**
     * Le Thread lit progressivement la sortie d'erreur du process.
     */
    public FFmpegOutput(Process vProcess) {
      fProcess = vProcess;
    }
    
    /**
     * Returns a fresh reader on each call, so the same output can be parsed and still be logged in
     * full afterwards.
     */
    public BufferedReader getReader() {
      return new BufferedReader(new StringReader(fBuffer.toString()));
    }
    
    @Override
    public String toString() {
      return fBuffer.toString();
    }
    
    @Override
    public void run() {
      try {
        InputStream vStream = fProcess.getErrorStream();
        BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream));
        fBuffer = new StringBuilder();
        String vLine;
        while ((vLine = vReader.readLine()) != null) {
          fBuffer.append(vLine);
          fBuffer.append('\n');
        }
      } catch (IOException e) {
        // A read failure is only logged, and the text captured up to that point stays in the
        // buffer.
        LogMgr.addMessage(e, "Echec à la lecture de la sortie de FFmpeg.");
      }
    }
    
  }
  
  /**
   * Runs ffmpeg with pOptions and returns the finished output thread. When failOnExitValue is
   * false, a non-zero exit code is ignored; getInfo passes false so the printed description is
   * parsed whatever the exit code.
   */
  public static FFmpegOutput exec(ArrayList<String> pOptions, boolean failOnExitValue) throws Exception {
    // Works on a copy so the caller's list does not get the executable inserted at index 0.
    ArrayList<String> vArgs = (ArrayList<String>) pOptions.clone();
    vArgs.add(0, sExePath);
    Process vProcess = null;
    FFmpegOutput vOutput = null;
    try {
      vProcess = new ProcessBuilder(vArgs).start();
      // lance un nouveau Thread destiné à lire l'erreur dans le process
      vOutput = new FFmpegOutput(vProcess);
      vOutput.start();
      // Both waits are needed: waitFor ends with the process, and join makes sure the thread has
      // read the stream to its end before the buffer is used.
      vProcess.waitFor();
      vOutput.join();
      if (vProcess.exitValue() !=0 && failOnExitValue) {
        // The empty IOException only routes control into the catch below, which adds the command
        // line and the captured output to the message.
        throw new IOException();
      }
      return vOutput;
    } catch (Exception e) {
      StringBuilder vMessage = new StringBuilder("Echec à l'exécution de FFmpeg :\n");
      // Rebuilds the command line for the log. Arguments that contain a space are quoted, so
      // /tmp/my clip.mp4 appears as "/tmp/my clip.mp4".
      for (String vArg : vArgs) {
        if (vArg.contains(" ")) {
          vArg = "\"" + vArg + "\"";
        }
        vMessage.append(vArg);
        vMessage.append(" ");
      }
      // vOutput is still null when the process failed to start, and then there is no output to
      // append.
      if (vOutput != null) {
        vMessage.append("\n");
        vMessage.append(StreamUtils.buildString(vOutput.getReader()));
      }
      throw (Exception)LogMgr.addMessage(e,vMessage.toString());
    }
  }
  
  /**
   * Essaye d'obtenir des informations sur un fichier.
   * 
   * Lève une exception si la commande ffmpeg échoue ou si les propriétés
   * du média ne peuvent pas être extraites de sa sortie.
   */
  public static MediaInfo getInfo(File pMediaFile) throws Exception {
    // Only an input is given and no output, so ffmpeg describes the input on its error stream.
    ArrayList<String> vOptions = new ArrayList<String>();
    vOptions.add("-i");
    vOptions.add(pMediaFile.getCanonicalPath());
    FFmpegOutput vOutput = exec(vOptions,false);
    MediaInfo vMediaInfo = parseInfo(vOutput.getReader());
    // null means no "Input #0" line was found; the whole raw output goes into the exception.
    if (vMediaInfo == null) {
      throw LogMgr.newException("Echec à l'extraction des propriétés du media :\n"+vOutput.toString());
    }
    return vMediaInfo;
  }
  
  /**
   * Group 1 is the comma-separated format list, for example "mov,mp4,m4a,3gp,3g2,mj2", and group 2
   * is the quoted file name.
   */
  protected static Pattern sInputPattern = Pattern.compile("^Input #0, (\\w+(?:,\\w+)*), from '(.+)':$");
  protected static Pattern sMetadataPattern = Pattern.compile("^\\s+Metadata:$");
  /**
   * Requires exactly two leading spaces and HH:MM:SS.fraction. Group 4 keeps the rest of the line,
   * such as "start: 0.000000, bitrate: 1205 kb/s".
   */
  protected static Pattern sDurationPattern = Pattern.compile("^\\s{2}Duration: (\\d\\d):(\\d\\d):(\\d\\d\\.\\d+), (.+)$");
  /**
   * Needs four leading spaces. Group 1 is the stream kind and group 2 is the first word after it
   * (the codec). Group 3 holds the details after the next ", ". For example, "Video: h264 (High),
   * yuv420p, 1280x720, 25 fps" gives h264 and "yuv420p, 1280x720, 25 fps".
   */
  protected static Pattern sStreamPattern = Pattern.compile("^\\s{4}Stream #.+?: (Audio|Video|Data): (\\w+)(?: .+?)?, (.+)$");
  /**
   * Matches details such as "1205 kb/s" or "bitrate: 1205 kb/s", with optional text after the
   * unit; group 1 is the rate in kb/s.
   */
  protected static Pattern sBitRatePattern = Pattern.compile("^(?:bitrate: )?(\\d+(?:.\\d+)?) kb/s(?: .*)?$");
  /**
   * Accepts "1280x720" and also "1280x720 [SAR 1:1 DAR 16:9]".
   */
  protected static Pattern sDimensionPattern = Pattern.compile("^(\\d+)x(\\d+)(?: .*)?$");
  /**
   * The decimal part is optional, so both "25 fps" and "29.97 fps" match.
   */
  protected static Pattern sFrameRatePattern = Pattern.compile("^(\\d+(?:.\\d+)?) fps$");
  /**
   * Only whole numbers are accepted, for example "44100 Hz".
   */
  protected static Pattern sSamplingRatePattern = Pattern.compile("^(\\d+) Hz$");
  
  /**
   * Analyse la sortie de ffmpeg. Retourne null si aucune entrée "Input #0" n'y est décrite.
   */
  protected static MediaInfo parseInfo(BufferedReader pOutputReader) throws Exception {
    String vLine = null;
    try {
      // recherche la première trace qui doit être "Input #0" 
      vLine = pOutputReader.readLine();
      // Skips any lines that ffmpeg prints before the description of the first input.
      while (vLine != null && !vLine.startsWith("Input #0")) {
        vLine = pOutputReader.readLine();
      }
      if (vLine == null) {
        return null;
      }
      MediaInfo vMediaInfo = new MediaInfo();
      Matcher vMatcher = sInputPattern.matcher(vLine);
      // matches() has to run before group() can be read. A line that fits no pattern makes group()
      // throw, and the catch below reports that line.
      vMatcher.matches();
      vMediaInfo.fFormat = vMatcher.group(1);
      vMediaInfo.fFile = vMatcher.group(2);
      vLine = pOutputReader.readLine();
      // The global metadata block is optional. When it is absent, the line read here is tested
      // next as the duration line.
      vMatcher = sMetadataPattern.matcher(vLine);
      if (vMatcher.matches()) {
        Map<String,String> vMetadatas = new HashMap<String,String>();
        vLine = pOutputReader.readLine();
        // Entries are indented by four spaces. Only the first ':' splits the line, so "    title :
        // Part 1: intro" gives key "title" and value "Part 1: intro".
        while (vLine.startsWith("    ")) {
          String[] vMetadata = vLine.split(":",2);
          vMetadatas.put(vMetadata[0].trim(),vMetadata[1].trim());
          vLine = pOutputReader.readLine();
        }
        vMediaInfo.fMetadatas = vMetadatas;
      }
      vMatcher = sDurationPattern.matcher(vLine);
      // Skips lines until the duration line.
      while (!vMatcher.matches()) {
        vLine = pOutputReader.readLine();
        vMatcher = sDurationPattern.matcher(vLine);
      }
      vMatcher.matches();
      // Seconds as a float: 01:02:03.50 gives 1*3600 + 2*60 + 3.5 = 3723.5.
      vMediaInfo.fDuration = Integer.valueOf(vMatcher.group(1)) * 3600 + Integer.valueOf(vMatcher.group(2)) * 60 + Float.valueOf(vMatcher.group(3));
      String[] vDurationDetails = vMatcher.group(4).split(", ");
      // détecte le débit dans les détails de la durée
      for (String vDurationDetail : vDurationDetails) {
        // Any detail of the form "N kb/s" sets the overall rate, and the last match wins. If no
        // detail matches, fBitRate keeps -1.
        if ((vMatcher = sBitRatePattern.matcher(vDurationDetail)) != null && vMatcher.matches()) {
          vMediaInfo.fBitRate = Float.valueOf(vMatcher.group(1));
        }
      }
      vLine = pOutputReader.readLine();
      // se positionne sur la première ligne de description d'un flux (ce qui peut prendre plusieurs ligne)
      vMatcher = sStreamPattern.matcher(vLine);
      // Skips any lines between the duration line and the first stream line.
      while (!vMatcher.matches()) {
        vLine = pOutputReader.readLine();
        vMatcher = sStreamPattern.matcher(vLine);
      }
      // vMatcher contient les informations sur le flux
      while (vMatcher.matches()) {
        String vStreamType = vMatcher.group(1);
        String vStreamCodec = vMatcher.group(2);
        String[] vStreamDetails = vMatcher.group(3).split(", ");
        // détecte les détéails des différents types de flux
        MediaInfo.StreamInfo vStreamInfo = null;
        // Each detail is tested against the patterns in turn. A detail that fits none of them,
        // such as the pixel format, is ignored.
        if (vStreamType.equals("Video")) {
          MediaInfo.VideoInfo vVideoInfo = new MediaInfo.VideoInfo();
          for (String vStreamDetail : vStreamDetails) {
            if ((vMatcher = sDimensionPattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vVideoInfo.fWidth = Integer.valueOf(vMatcher.group(1));
              vVideoInfo.fHeight = Integer.valueOf(vMatcher.group(2));
            } else if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vVideoInfo.fBitRate = Float.valueOf(vMatcher.group(1));
            } else if ((vMatcher = sFrameRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vVideoInfo.fFrameRate = Float.valueOf(vMatcher.group(1));
            }
          }
          vStreamInfo = vVideoInfo;
        } else if (vStreamType.equals("Audio")) {
          MediaInfo.AudioInfo vAudioInfo = new MediaInfo.AudioInfo();
          for (String vStreamDetail : vStreamDetails) {
            if ((vMatcher = sBitRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vAudioInfo.fBitRate = Float.valueOf(vMatcher.group(1));
            } else if ((vMatcher = sSamplingRatePattern.matcher(vStreamDetail)) != null && vMatcher.matches()) {
              vAudioInfo.fSamplingRate = Integer.valueOf(vMatcher.group(1));
            } else if (vStreamDetail.equals("mono")) {
              vAudioInfo.fChannels = 1;
            } else if (vStreamDetail.equals("stereo")) {
              vAudioInfo.fChannels = 2;
            }
          }
          vStreamInfo = vAudioInfo;
        }
        // Data streams get no StreamInfo, but their lines, including their metadata, are still
        // read so parsing stays aligned.
        if (vStreamInfo != null) {
          vStreamInfo.fCodec = vStreamCodec;
        }
        vLine = pOutputReader.readLine();
        vMatcher = sMetadataPattern.matcher(vLine);
        if (vMatcher.matches()) {
          Map<String,String> vMetadatas = new HashMap<String,String>();
          vLine = pOutputReader.readLine();
          // Stream metadata is indented by six spaces, two more than the stream line itself.
          while (vLine.startsWith("      ")) {
            String[] vMetadata = vLine.split(":",2);
            vMetadatas.put(vMetadata[0].trim(),vMetadata[1].trim());
            vLine = pOutputReader.readLine();
          }
          if (vStreamInfo != null) {
            vStreamInfo.fMetadatas = vMetadatas;
          }
        }
        if (vStreamInfo != null) {
          vMediaInfo.fStreamInfos.add(vStreamInfo);
        }
        // la boucle s'arrête dès que la ligne courante ne décrit plus un flux
        vMatcher = sStreamPattern.matcher(vLine);
      }
      // ffmpeg reports Matroska and WebM under one name, and the first video codec tells them
      // apart: vp8 gives "webm", while a file with no video gives "matroska".
      if (vMediaInfo.fFormat.equals("matroska,webm")) {
        // détecte les vidéos webm (contenant un flux vidéo "vp8")
        MediaInfo.VideoInfo vFirstVideoInfo = vMediaInfo.getFirstVideoInfo();
        if (vFirstVideoInfo != null && vFirstVideoInfo.fCodec.equals("vp8")) {
          vMediaInfo.fFormat = "webm";
        } else {
          vMediaInfo.fFormat = "matroska";
        }
      } else if (vMediaInfo.fFormat.equals("mov,mp4,m4a,3gp,3g2,mj2")) {
        // Shortens the MP4 family name to "mp4" so it matches a key in MediaFormats.
        vMediaInfo.fFormat = "mp4";
      }
      return vMediaInfo;
    } catch (Exception e) {
      // The last line read goes into the message to show where parsing stopped.
      throw (Exception)LogMgr.addMessage(e,"Echec à l'extraction des propriétés : "+vLine);
    }
  }
  
}
