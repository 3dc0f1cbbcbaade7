package com.velvevo.s.co.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Cette classe représente les informations décrivant un média.
 * 
 */
public class MediaInfo {

  /** Chemin du média. */
  protected String fFile;

  /** Format principale du media. */
  protected String fFormat;

  /** Durée totale du média en secondes. */
  protected float fDuration;

  /** Débit du média. */
  protected float fBitRate = -1.0f;

  /** Métadonnées du média. */
  protected Map<String, String> fMetadatas = null;

  /** Flux du média. */
  protected ArrayList<StreamInfo> fStreamInfos = new ArrayList<StreamInfo>();

  /**
   * Instancie un média vide.
   */
  MediaInfo() {}

  /**
   * Instancie un nouveau média contenant les flux spécifiés.
   * 
   * @param pFile Chemin du média.
   * @param pFormat Format principal du média.
   * @param pDuration Durée du média en secondes.
   * @param pBitRate Débit du média.
   * @param pMetadatas Métadonnées du média.
   * @param pStreamInfos Les informations des flux du média.
   */
  MediaInfo(String pFile, String pFormat, float pDuration, float pBitRate, Map<String, String> pMetadatas,
      ArrayList<StreamInfo> pStreamInfos) {
    // The map and list are stored as given, not copied, so later changes by the caller show
    // through.
    this.fFile = pFile;
    this.fFormat = pFormat;
    this.fDuration = pDuration;
    this.fBitRate = pBitRate;
    this.fMetadatas = pMetadatas;
    this.fStreamInfos = pStreamInfos;
  }

  /**
   * Retourne le chemin du média.
   * 
   * @return Le chemin du média.
   */
  public String getFile() {
    return fFile;
  }

  /**
   * Retourne le format du média.
   * 
   * @return Le format du média.
   */
  public String getFormat() {
    return fFormat;
  }

  /**
   * Retourne le type MIME du média.
   * 
   * @return Le type MIME du média.
   */
  public String getMimeType() {
    // The flag is true when no video stream is present, so audio-only media of the same format can
    // map to another MIME type.
    return MediaFormats.getMimeType(fFormat, (getFirstVideoInfo() == null));
  }

  /**
   * Retourne la durée du média en secondes.
   * 
   * @return Le durée du média en secondes.
   */
  public float getDuration() {
    return fDuration;
  }

  /**
   * Retourne le débit du média.
   * 
   * @return Le débit du média kb/s.
   */
  public float getBitRate() {
    return fBitRate;
  }

  /**
   * Retourne les métadonnées du média.
   * 
   * @return Les métadonnées du média.
   */
  public Map<String, String> getMetadatas() {
    return fMetadatas;
  }

  /**
   * Retourne la liste des flux contenues dans ce média.
   * 
   * @return La liste des flux contenues dans ce média.
   */
  public ArrayList<StreamInfo> getStreamInfos() {
    // Returns the live list; changes made through it alter this media and its serialized forms.
    return fStreamInfos;
  }

  /**
   * Retourne le premier flux vidéo s'il existe.
   * 
   * @return Le premier flux vidéo ou {@code null} si non-trouvé.
   */
  public VideoInfo getFirstVideoInfo() {
    // Streams are checked in parsed order, so the first VideoInfo wins.
    for (StreamInfo vStreamInfo : fStreamInfos) {
      if (vStreamInfo instanceof VideoInfo) {
        return (VideoInfo) vStreamInfo;
      }
    }
    return null;
  }

  /**
   * Retourne le premier flux audio s'il existe.
   * 
   * @return Le premier flux audio ou {@code null} si non-trouvé.
   */
  public AudioInfo getFirstAudioInfo() {
    for (StreamInfo vStreamInfo : fStreamInfos) {
      if (vStreamInfo instanceof AudioInfo) {
        return (AudioInfo) vStreamInfo;
      }
    }
    return null;
  }

  /**
   * Convertit ces informations d'un média en un élément DOM.
   * 
   * @param pDocument Le document de création de l'élément.
   * @return L'élément DOM créé.
   */
  public Element toDomElement(Document pDocument) {
    // Crée l'élément des propriétés du média
    Element vMediaElement = pDocument.createElement("media");
    vMediaElement.setAttribute("file", fFile);
    vMediaElement.setAttribute("format", fFormat);
    vMediaElement.setAttribute("mimeType", getMimeType());
    // Duration is always written, e.g. 90.5 becomes "90.5", and it is 0.0 when it was never set.
    vMediaElement.setAttribute("duration", Float.toString(fDuration));
    // -1 marks an unknown bitrate (the field default when none was parsed). The attribute is then
    // left out rather than written as -1.0.
    if (fBitRate != -1.0f) {
      vMediaElement.setAttribute("bitRate", Float.toString(fBitRate));
    }

    // Crée les métadonnées du média
    if (fMetadatas != null) {
      // Null metadata means no block was present, and no element is written; an empty map still
      // yields an empty metadatas element.
      vMediaElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
    }

    // Itère les informations de flux du média
    StreamInfo vStreamInfo;
    for (Iterator<StreamInfo> vStreamInfosIt = fStreamInfos.iterator(); vStreamInfosIt.hasNext();) {
      // Ajoute l'élément de propriété du flux
      vStreamInfo = vStreamInfosIt.next();
      vMediaElement.appendChild(vStreamInfo.toDomElement(pDocument));
    }

    return vMediaElement;
  }

  /**
   * Crée l'élément des métadonnées d'un flux ou d'un média.
   * 
   * @param pMetadatas Les métadonnées à convertir.
   * @param pDocument Le document de création de l'élément.
   * @return L'élément des métadonnées.
   */
  protected static Element metadatasToDomElement(Map<String, String> pMetadatas, Document pDocument) {
    Element vMetaElement = pDocument.createElement("metadatas");
    for (String vMetaKey : pMetadatas.keySet()) {
      // Metadata keys become attribute names as they are, so a key that is not a valid XML name
      // makes setAttribute throw a DOMException.
      vMetaElement.setAttribute(vMetaKey, pMetadatas.get(vMetaKey));
    }
    return vMetaElement;
  }

  /**
   * Sérialise ces informations d'un média en JSON.
   * 
   * @param pSerializer Le sérialiseur utilisé pour construire le JSON.
   * @throws Exception erreur.
   */
  public void toJson(IJsonSerializer pSerializer) throws Exception {
    // Ecris les propriétés du média
    pSerializer.startObject();
    // Keys are written in a fixed order. "streams" is always present, as an empty array when there
    // are no streams.
    pSerializer.key("file");
    pSerializer.valString(fFile);
    pSerializer.key("format");
    pSerializer.valString(fFormat);
    pSerializer.key("mimeType");
    pSerializer.valString(getMimeType());
    pSerializer.key("duration");
    pSerializer.valNumber(fDuration);
    if (fBitRate != -1.0f) {
      pSerializer.key("bitRate");
      pSerializer.valNumber(fBitRate);
    }

    // Ecris les métadonnées du média
    if (fMetadatas != null) {
      metadatasToJson(fMetadatas, pSerializer);
    }

    // Itère les informations de flux du média
    pSerializer.key("streams");
    pSerializer.startArray();
    for (StreamInfo vStreamInfo :fStreamInfos) {
      // Ajoute l'objet des propriétés du flux
      vStreamInfo.toJson(pSerializer);
    }
    pSerializer.endArray();
    pSerializer.endObject();
  }

  /**
   * Sérialise les métadonnées d'un flux ou d'un média en JSON.
   * 
   * @param pMetadatas Les métadonnées à sérialiser.
   * @param pSerializer Le sérialiseur utilisé pour construire le JSON.
   * @throws Exception erreur.
   */
  protected static void metadatasToJson(Map<String, String> pMetadatas, IJsonSerializer pSerializer) throws Exception {
    // Writes a key and object pair, so it must be called while an object is open. Entries follow
    // HashMap order, which is not stable.
    pSerializer.key("metadatas");
    pSerializer.startObject();
    for (String vMetaKey : pMetadatas.keySet()) {
      pSerializer.key(vMetaKey);
      pSerializer.valString(pMetadatas.get(vMetaKey));
    }
    pSerializer.endObject();
  }

  /**
   * Retourne ces informations d'un média convertie en JSON.
   * 
   * @return Les informations d'un média convertie en JSON.
   */
  @Override
  public String toString() {
    StringBuilder vStringBuilder = new StringBuilder();
    try {
      // A failure yields the exception message instead of JSON, so toString does not propagate
      // exceptions.
      toJson(new JsonSerializer(vStringBuilder));
    } catch (Exception e) {
      return e.getMessage();
    }
    return vStringBuilder.toString();
  }

  /**
   * Instance d'information décrivant un flux.
   * 
   */
  public static abstract class StreamInfo {
    /**
     * Instancie un nouveau flux vide.
     */
    StreamInfo() {}

    /**
     * Instancie une nouvelle information décrivant un flux.
     * 
     * @param pCodec le codec principal du flux.
     * @param pBitRate le débit du flux.
     */
    StreamInfo(String pCodec, float pBitRate) {
      this.fCodec = pCodec;
      this.fBitRate = pBitRate;
    }

    /** Codec chargé de décoder le flux. */
    protected String fCodec;

    /** Débit du flux. */
    protected float fBitRate = -1.0f;

    /** Métadonnées du flux. */
    protected Map<String, String> fMetadatas = null;

    /**
     * Retourne le codec principal du flux.
     * 
     * @return Le codec principal du flux.
     */
    public String getCodec() {
      return fCodec;
    }

    /**
     * Retourne le débit du flux.
     * 
     * @return Le débit du flux kb/s.
     */
    public float getBitRate() {
      return fBitRate;
    }

    /**
     * Retourne les métadonnées du flux.
     * 
     * @return Les métadonnées du flux.
     */
    public Map<String, String> getMetadatas() {
      return fMetadatas;
    }

    /**
     * Définit les métadonnées du flux.
     * 
     * @param pMetadatas les métadonnées du flux.
     */
    public void setMetadatas(Map<String, String> pMetadatas) {
      // Replaces the map reference; null means no metadata is serialized.
      this.fMetadatas = pMetadatas;
    }

    /**
     * Convertit ces informations d'un flux en un élément DOM.
     * 
     * @param pDocument Le document de création de l'élément.
     * @return L'élément DOM créé.
     */
    public abstract Element toDomElement(Document pDocument);

    /**
     * Sérialise ces informations d'un flux en JSON.
     * 
     * @param pSerializer Le sérialiseur utilisé pour construire le JSON.
     * @throws Exception erreur.
     */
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
   * Information d'un flux vidéo.
   * 
   */
  public static class VideoInfo extends StreamInfo {
    /** Largeur de la vidéo. */
    protected int fWidth;

    /** Hauteur de la vidéo. */
    protected int fHeight;

    /** Nombre de trames par secondes de la vidéo. */
    protected float fFrameRate = -1.0f;

    /**
     * Instancie une nouvelle information de flux vidéo.
     * 
     */
    VideoInfo() {}

    /**
     * Instancie une nouvelle information de flux vidéo.
     * 
     * @param pCodec le codec principal du flux.
     * @param pBitRate le débit du flux.
     * @param pWidth la largeur de la vidéo.
     * @param pHeight la hauteur de la vidéo.
     * @param pFrameRate le nombre de trames par seconde de la vidéo.
     */
    VideoInfo(String pCodec, float pBitRate, int pWidth, int pHeight, float pFrameRate) {
      super(pCodec, pBitRate);
      fWidth = pWidth;
      fHeight = pHeight;
      fFrameRate = pFrameRate;
    }

    /**
     * Retourne la largeur de la vidéo.
     * 
     * @return La largeur de la vidéo.
     */
    public int getWidth() {
      return fWidth;
    }

    /**
     * Retourne la hauteur de la vidéo.
     * 
     * @return La hauteur de la vidéo.
     */
    public int getHeight() {
      return fHeight;
    }

    /**
     * Retourne le nombre de trames par secondes de la vidéo.
     * 
     * @return Le nombre de trames par secondes de la vidéo.
     */
    public float getFrameRate() {
      return fFrameRate;
    }

    @Override
    public Element toDomElement(Document pDocument) {
      // Crée l'élément des propriétés de la vidéo
      Element vVideoElement = pDocument.createElement("video");
      vVideoElement.setAttribute("codec", fCodec);
      // bitRate and frameRate are left out when -1. Width and height are always written, and are 0
      // if no dimension item was parsed.
      if (fBitRate != -1.0f) {
        vVideoElement.setAttribute("bitRate", Float.toString(fBitRate));
      }
      vVideoElement.setAttribute("width", Integer.toString(fWidth));
      vVideoElement.setAttribute("height", Integer.toString(fHeight));
      if (fFrameRate != -1.0f) {
        vVideoElement.setAttribute("frameRate", Float.toString(fFrameRate));
      }

      // Crée les métadonnées de la vidéo
      if (fMetadatas != null) {
        vVideoElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
      }

      return vVideoElement;
    }

    @Override
    public void toJson(IJsonSerializer pSerializer) throws Exception {
      // Ecris les propriétés de la vidéo
      pSerializer.startObject();
      pSerializer.key("type");
      pSerializer.valString("video");
      pSerializer.key("codec");
      pSerializer.valString(fCodec);
      if (fBitRate != -1.0f) {
        pSerializer.key("bitRate");
        pSerializer.valNumber(fBitRate);
      }
      pSerializer.key("width");
      pSerializer.valNumber(fWidth);
      pSerializer.key("height");
      pSerializer.valNumber(fHeight);
      if (fFrameRate != -1.0f) {
        pSerializer.key("frameRate");
        pSerializer.valNumber(fFrameRate);
      }

      // Ecris les métadonnées de la vidéo
      if (fMetadatas != null) {
        metadatasToJson(fMetadatas, pSerializer);
      }
      pSerializer.endObject();
    }
  }

  /**
   * Information d'un flux audio.
   * 
   */
  public static class AudioInfo extends StreamInfo {
    /** Taux d'échantillonnage de l'audio. */
    protected int fSamplingRate;

    /** Nombre de canaux audio. */
    protected int fChannels;

    /**
     * Instancie une nouvelle information de flux audio.
     * 
     */
    AudioInfo() {}

    /**
     * Instancie une nouvelle information de flux audio.
     * 
     * @param pCodec le codec principal du flux.
     * @param pBitRate le débit du flux.
     * @param pSamplingRate le taux d'échantillonnage de l'audio.
     * @param pChannels le nombre de canaux audio.
     */
    AudioInfo(String pCodec, float pBitRate, int pSamplingRate, int pChannels) {
      super(pCodec, pBitRate);
      fSamplingRate = pSamplingRate;
      fChannels = pChannels;
    }

    /**
     * Retourne le taux d'échantillonnage de l'audio.
     * 
     * @return Le taux d'échantillonnage de l'audio.
     */
    public int getSamplingRate() {
      return fSamplingRate;
    }

    /**
     * Retourne le nombre de canaux audio.
     * 
     * @return Le nombre de canaux audio.
     */
    public int getChannels() {
      return fChannels;
    }

    @Override
    public Element toDomElement(Document pDocument) {
      // Crée l'élément des propriétés de l'audio
      Element vAudioElement = pDocument.createElement("audio");
      vAudioElement.setAttribute("codec", fCodec);
      if (fBitRate != -1.0f) {
        vAudioElement.setAttribute("bitRate", Float.toString(fBitRate));
      }
      // Both values are 0 when the parser found no matching item.
      vAudioElement.setAttribute("samplingRate", Integer.toString(fSamplingRate));
      vAudioElement.setAttribute("channels", Integer.toString(fChannels));

      // Crée les métadonnées de l'audio
      if (fMetadatas != null) {
        vAudioElement.appendChild(metadatasToDomElement(fMetadatas, pDocument));
      }

      return vAudioElement;
    }

    @Override
    public void toJson(IJsonSerializer pSerializer) throws Exception {
      // Ecris les propriétés de l'audio
      pSerializer.startObject();
      pSerializer.key("type");
      pSerializer.valString("audio");
      pSerializer.key("codec");
      pSerializer.valString(fCodec);
      // Unlike video, bitRate is always written here, so an unknown value appears as -1. The DOM
      // form leaves it out.
      pSerializer.key("bitRate");
      pSerializer.valNumber(fBitRate);
      pSerializer.key("samplingRate");
      pSerializer.valNumber(fSamplingRate);
      pSerializer.key("channels");
      pSerializer.valNumber(fChannels);

      // Ecris les métadonnées de l'audio
      if (fMetadatas != null) {
        metadatasToJson(fMetadatas, pSerializer);
      }
      pSerializer.endObject();
    }
  }
}
