/*
 * Maps ffmpeg format names to a MIME type and a file extension, with optional audio-only variants
 * for containers that may carry only sound. Entries are registered once in the static block
 * through the put overloads. getMimeType and getExtension look a name up in FORMATS, and a name
 * with no entry falls back to a generated value instead of failing.
 */
package com.velvevo.s.co.transform.ffmpeg;

import java.util.HashMap;
import java.util.Map;

/**
 * Correspondance entre les noms donnés aux formats par FFmpeg et les types MIME qu'ils peuvent représenter
 */
public class MediaFormats {
  
  protected static class MediaFormat {
    protected String fName;
    protected String fMimeType;
    protected String fExtension;
    /**
     * Null when the format has no audio-only variant; lookups then return the main value even for
     * audio-only files.
     */
    protected String fAudioOnlyMimeType;
    protected String fAudioOnlyExtension;
    
    MediaFormat(String pName, String pMimeType, String pExtension) {
      fName = pName;
      fMimeType = pMimeType;
      fExtension = pExtension;
    }
    
    MediaFormat(String pName, String pMimeType, String pExtension, String pAudioOnlyMimeType, String pAudioOnlyExtension) {
      this(pName, pMimeType, pExtension);
      fAudioOnlyMimeType = pAudioOnlyMimeType;
      fAudioOnlyExtension = pAudioOnlyExtension;
    }
    
  }
  
  public static String getMimeType(String pFormatName, boolean pAudioOnly) {
    MediaFormat vFormat = FORMATS.get(pFormatName);
    if (vFormat != null) {
      if (pAudioOnly && vFormat.fAudioOnlyMimeType != null) {
        return vFormat.fAudioOnlyMimeType;
      } else {
        return vFormat.fMimeType;
      }
    } else {
      if (pAudioOnly) {
        // Unknown names are built from the format name: "aac" gives "audio/x-aac" when audio-only
        // and "video/x-aac" otherwise.
        return "audio/x-"+pFormatName;
      } else {
        return "video/x-"+pFormatName;
      }
    }
  }
  
  public static String getExtension(String pFormatName, boolean pAudioOnly) {
    MediaFormat vFormat = FORMATS.get(pFormatName);
    if (vFormat != null) {
      if (pAudioOnly && vFormat.fAudioOnlyExtension != null) {
        return vFormat.fAudioOnlyExtension;
      } else {
        return vFormat.fExtension;
      }
    } else {
      // An unknown name is used as its own extension.
      return pFormatName;
    }
  }
  
  protected static void put(String pFormatName, String pMimeType) {
    // Uses the format name as the extension, so "avi" maps to "avi".
    put(pFormatName, pMimeType, pFormatName);
  }
  
  protected static void put(String pFormatName, String pMimeType, String pExtension) {
    MediaFormat vMediaFormat = new MediaFormat(pFormatName, pMimeType, pExtension);
    FORMATS.put(pFormatName, vMediaFormat);
  }
  
  protected static void put(String pFormatName, String pMimeType, String pExtension, String pAudioOnlyMimeType, String pAudioOnlyExtension) {
    MediaFormat vMediaFormat = new MediaFormat(pFormatName, pMimeType, pExtension, pAudioOnlyMimeType, pAudioOnlyExtension);
    FORMATS.put(pFormatName, vMediaFormat);
  }
  
  /**
   * Keys must equal the format string stored in MediaInfo to match, which is why parseInfo
   * shortens some ffmpeg names. A later put with the same name replaces the earlier entry.
   */
  public static Map<String, MediaFormat> FORMATS = new HashMap<String, MediaFormat>();
  static {
    put("avi", "video/x-msvideo");
    put("dv", "video/dv");
    put("dvd", "video/mpeg", "vob");
    put("flv", "video/x-flv");
    put("matroska", "video/x-matroska", "mkv");
    put("mpeg", "video/mpeg");
    put("mov", "video/quicktime");
    put("mp3", "audio/mpeg");
    put("mp4", "video/mp4", "mp4", "audio/mp4a-latm", "m4a");
    put("ogg", "video/ogg", "ogv", "audio/ogg", "oga");
    put("wav", "audio/x-wav");
    put("webm", "video/webm", "webm", "audio/webm", "webm");
  }
  
}
