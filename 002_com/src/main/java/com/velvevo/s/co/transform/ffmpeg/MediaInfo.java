/*
 * Holds the media properties that parseInfo extracts: file, container format, duration in seconds,
 * overall bit rate, optional metadata and an ordered list of stream entries. Each stream entry is
 * a VideoInfo or an AudioInfo built on the abstract StreamInfo. The same data can be written as a
 * DOM "media" element or as a JSON object, and both writers share the metadata helpers. Bit rates
 * and the frame rate start at -1, the value kept when ffmpeg reported none. The writers test for
 * -1 before emitting them, except the audio JSON writer, which always writes its bit rate. The
 * MIME type is not stored; it is derived from the format and from whether a video stream exists.
 */
package com.velvevo.s.co.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Objet correspondant aux informations de différents formats multimédia.
 * 
 * Le format peut ne pas correspondre au format natif du document par exemple pour le format matroska détecté par ffmpeg (correspond au mime type vidéo/x-matroska), il s'agit du format mkv mais si le flux vidéo est en vp8, il s'agit en fait d'une vidéo en format natif webm (donc mime type initalement vidéo/webm). C'est pourquoi le format est conservé séparément et les données doivent être plutôt invoqués en s'appuyant sur informations de flux.
 * 
 */
public class MediaInfo {

  protected String fFile;
  protected String fFormat;
  protected float fDuration;
  /**
   * -1 means unknown. The exact comparisons with -1f in the writers work because -1 is assigned,
   * never computed.
   */
  protected float fBitRate = -1;
  /**
   * Stays null when the output had no global metadata block, and then no metadatas element or key
   * is written.
   */
  protected Map<String,String> fMetadatas = null;
  /**
   * Order follows the ffmpeg output, which getFirstVideoInfo and getFirstAudioInfo depend on.
   */
  protected ArrayList<StreamInfo> fStreamInfos = new ArrayList<StreamInfo>();
  
  /**
   * Package-private, so that code in this package such as parseInfo can fill an instance field by
   * field.
   */
  MediaInfo() {
    
  }

  /**
   * The map and list are stored as given, without a copy.
   */
  MediaInfo(String pFile, String pFormat, float pDuration, float pBitRate, Map<String,String> pMetadatas, ArrayList<StreamInfo> pStreamInfos) {
    fFile = pFile;
    fFormat = pFormat;
    fDuration = pDuration;
    fBitRate = pBitRate;
    fMetadatas = pMetadatas;
    fStreamInfos = pStreamInfos;
  }

  public String getFile() {
    return fFile;
  }

  public String getFormat() {
    return fFormat;
  }

  /**
   * Computed on each call. With format "mp4", a file with only audio gives "audio/mp4a-latm" and
   * one with a video stream gives "video/mp4".
   */
  public String getMimeType() {
    // si le document ne possède pas de flux de vidéo, le document est traité comme un audio (par exemple mp4)
    return MediaFormats.getMimeType(fFormat, getFirstVideoInfo()==null);
  }

  public float getDuration() {
    return fDuration;
  }

  public float getBitRate() {
    return fBitRate;
  }

  public Map<String,String> getMetadatas() {
    return fMetadatas;
  }

  public ArrayList<StreamInfo> getStreamInfos() {
    return fStreamInfos;
  }

  /**
   * Retourne les informations du premier flux de vidéo associé au document.
   * Retourne null si aucun n'a été trouvé.
   */
  public VideoInfo getFirstVideoInfo() {
    for (StreamInfo vStreamInfo : fStreamInfos) {
      if (vStreamInfo instanceof VideoInfo) {
        return (VideoInfo)vStreamInfo;
      }
    }
    return null;
  }

  /**
   * Retourne les informations du premier flux audio associé au document.
   * Retourne null si aucun n'a été trouvé.
   */
  public AudioInfo getFirstAudioInfo() {
    for (StreamInfo vStreamInfo : fStreamInfos) {
      if (vStreamInfo instanceof AudioInfo) {
        return (AudioInfo)vStreamInfo;
      }
    }
    return null;
  }

  /**
   * Puts the scalar fields in attributes, then adds one metadatas child if there is metadata and
   * one child per stream in list order. The element is created by pDocument but not attached to
   * it.
   */
  public Element toDomElement(Document pDocument) {
    Element vMediaElement = pDocument.createElement("media");
    vMediaElement.setAttribute("file", fFile);
    vMediaElement.setAttribute("format", fFormat);
    vMediaElement.setAttribute("mimeType", getMimeType());
    vMediaElement.setAttribute("duration", Float.toString(fDuration));
    if (fBitRate != -1f) {
      vMediaElement.setAttribute("bitRate", Float.toString(fBitRate));
    }
    if (fMetadatas != null) {
      vMediaElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
    }
    for (StreamInfo vStreamInfo : fStreamInfos) {
      vMediaElement.appendChild(vStreamInfo.toDomElement(pDocument));
    }
    return vMediaElement;
  }

  /**
   * Each key becomes an attribute name, so keys must be valid XML names, otherwise setAttribute
   * throws a DOMException. Attribute order follows HashMap iteration.
   */
  protected static Element metadatasToDomElement(Map<String,String> pMetadatas, Document pDocument) {
    Element vMetaElement = pDocument.createElement("metadatas");
    for (String vMetaKey : pMetadatas.keySet()) {
      vMetaElement.setAttribute(vMetaKey, pMetadatas.get(vMetaKey));
    }
    return vMetaElement;
  }

  /**
   * The "streams" array is always written, and it is empty when no stream was kept. startObject
   * and startArray calls must stay paired with their end calls.
   */
  public void toJson(IJsonSerializer pSerializer) throws Exception {
    pSerializer.startObject();
    pSerializer.key("file"); pSerializer.valString(fFile);
    pSerializer.key("format"); pSerializer.valString(fFormat);
    pSerializer.key("mimeType"); pSerializer.valString(getMimeType());
    pSerializer.key("duration"); pSerializer.valNumber(fDuration);
    if (fBitRate != -1f) {
      pSerializer.key("bitRate"); pSerializer.valNumber(fBitRate);
    }
    if (fMetadatas != null) {
      metadatasToJson(fMetadatas, pSerializer);
    }
    pSerializer.key("streams"); pSerializer.startArray();
    for (StreamInfo vStreamInfo : fStreamInfos) {
      vStreamInfo.toJson(pSerializer);
    }
    pSerializer.endArray();
    pSerializer.endObject();
  }

  /**
   * Writes the "metadatas" key itself, so callers must be inside an object and must not write the
   * key first.
   */
  protected static void metadatasToJson(Map<String,String> pMetadatas, IJsonSerializer pSerializer) throws Exception {
    pSerializer.key("metadatas"); pSerializer.startObject();
    for (String vMetaKey : pMetadatas.keySet()) {
      pSerializer.key(vMetaKey); pSerializer.valString(pMetadatas.get(vMetaKey));
    }
    pSerializer.endObject();
  }

  @Override
  public String toString() {
    StringBuilder vStringBuilder = new StringBuilder();
    try {
      // A serialization failure returns the exception message in place of JSON, so toString does
      // not throw.
      toJson(new JsonSerializer(vStringBuilder));
    } catch (Exception e) {
      return e.getMessage();
    }
    return vStringBuilder.toString();
  }

  /**
   * Common base for stream entries; each subclass chooses its own element name and "type" value.
   */
  static abstract class StreamInfo {
    protected String fCodec;
    protected float fBitRate = -1;
    protected Map<String,String> fMetadatas = null;
    
    StreamInfo() {
      
    }
    
    StreamInfo(String pCodec, float pBitRate) {
      fCodec = pCodec;
      fBitRate = pBitRate;
    }
    
    public String getCodec() {
      return fCodec;
    }
    
    public float getBitRate() {
      return fBitRate;
    }
    
    public Map<String,String> getMetadatas() {
      return fMetadatas;
    }
    
    public void setMetadatas(Map<String,String> pMetadatas) {
      fMetadatas = pMetadatas;
    }
    
    public abstract Element toDomElement(Document pDocument);

    public abstract void toJson(IJsonSerializer pSerializer) throws Exception;
    
    @Override
    public String toString() {
      StringBuilder vStringBuilder = new StringBuilder();
      try {
        toJson(new JsonSerializer(vStringBuilder));
      } catch (Exception e) {
        return e.getMessage();
      }
      return vStringBuilder.toString();
    }

  }

  /**
   * Width and height stay 0 when no "WxH" detail was found, and they are written anyway.
   */
  static class VideoInfo extends StreamInfo {
    protected int fWidth;
    protected int fHeight;
    protected float fFrameRate = -1;

    VideoInfo() {
      
    }
    
    VideoInfo(String pCodec, float pBitRate, int pWidth, int pHeight, float pFrameRate) {
      super(pCodec, pBitRate);
      fWidth = pWidth;
      fHeight = pHeight;
      fFrameRate = pFrameRate;
    }

    public int getWidth() {
      return fWidth;
    }

    public int getHeight() {
      return fHeight;
    }

    public float getFrameRate() {
      return fFrameRate;
    }
    
    @Override
    public Element toDomElement(Document pDocument) {
      Element vVideoElement = pDocument.createElement("video");
      vVideoElement.setAttribute("codec", fCodec);
      if (fBitRate != -1f) {
        vVideoElement.setAttribute("bitRate", Float.toString(fBitRate));
      }
      vVideoElement.setAttribute("width", Integer.toString(fWidth));
      vVideoElement.setAttribute("height", Integer.toString(fHeight));
      if (fFrameRate != -1f) {
        vVideoElement.setAttribute("frameRate", Float.toString(fFrameRate));
      }
      if (fMetadatas != null) {
        vVideoElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
      }
      return vVideoElement;
    }

    @Override
    public void toJson(IJsonSerializer pSerializer) throws Exception {
      pSerializer.startObject();
      pSerializer.key("type"); pSerializer.valString("video");
      pSerializer.key("codec"); pSerializer.valString(fCodec);
      if (fBitRate != -1f) {
        pSerializer.key("bitRate"); pSerializer.valNumber(fBitRate);
      }
      pSerializer.key("width"); pSerializer.valNumber(fWidth);
      pSerializer.key("height"); pSerializer.valNumber(fHeight);
      if (fFrameRate != -1f) {
        pSerializer.key("frameRate"); pSerializer.valNumber(fFrameRate);
      }
      if (fMetadatas != null) {
        metadatasToJson(fMetadatas, pSerializer);
      }
      pSerializer.endObject();
    }

  }

  /**
   * Sampling rate and channels stay 0 when not found.
   */
  static class AudioInfo extends StreamInfo {
    protected int fSamplingRate;
    protected int fChannels;

    AudioInfo() {
      
    }
    
    AudioInfo(String pCodec, float pBitRate, int pSamplingRate, int pChannels) {
      super(pCodec, pBitRate);
      fSamplingRate = pSamplingRate;
      fChannels = pChannels;
    }

    public int getSamplingRate() {
      return fSamplingRate;
    }

    public int getChannels() {
      return fChannels;
    }
    
    @Override
    public Element toDomElement(Document pDocument) {
      Element vAudioElement = pDocument.createElement("audio");
      vAudioElement.setAttribute("codec", fCodec);
      if (fBitRate != -1f) {
        vAudioElement.setAttribute("bitRate", Float.toString(fBitRate));
      }
      vAudioElement.setAttribute("samplingRate", Integer.toString(fSamplingRate));
      vAudioElement.setAttribute("channels", Integer.toString(fChannels));
      if (fMetadatas != null) {
        vAudioElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
      }
      return vAudioElement;
    }

    @Override
    public void toJson(IJsonSerializer pSerializer) throws Exception {
      pSerializer.startObject();
      pSerializer.key("type"); pSerializer.valString("audio");
      pSerializer.key("codec"); pSerializer.valString(fCodec);
      // Unlike the DOM writer, this writes bitRate even when it is -1.
      pSerializer.key("bitRate"); pSerializer.valNumber(fBitRate);
      pSerializer.key("samplingRate"); pSerializer.valNumber(fSamplingRate);
      pSerializer.key("channels"); pSerializer.valNumber(fChannels);
      if (fMetadatas != null) {
        metadatasToJson(fMetadatas, pSerializer);
      }
      pSerializer.endObject();
    }

  }

}
