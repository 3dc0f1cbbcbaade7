package com.velvevo.s.co.transform.ffmpeg;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.s.co.transform.img.IImgSrc;
import com.velvevo.s.co.transform.img.ImgSrcBase;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Runs ffmpeg on a file source. With outType null or STREAM, the media is converted into a File
 * result. With PROPS or DIMS, a description is written to a Writer or OutputStream.
 */
public class TransformerFFmpeg extends HTransformer {
  
  
  /** Type de resultat attendu.<ul>
   * <li><code>PROPS</code> recupération des propriétés (format du media,en-tete et flux audio et video)
   * <li><code>DIMS</code> récupération des dimensions d'une vignette de la video
   * <li><code>STREAM</code> ou null : conversion du média en utilisant comme paramètres de sortie le paramètres restant
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";
  /** Filtre optionel de modification du bitrate audio et vidéo (si le média est converti) */ 
  public static final String PARAM_BITRATE_RULES = "bitRateRules";
  /** Filtre optionel de modification de la taille de la vidéo (si le média est converti) */ 
  public static final String PARAM_SIZE_RULES = "sizeRules";
  /** Format de sortie dans le cas d'une récupération des propriétés <ul>
   * <li><code>xml</code>
   * <li><code>json</code>
   */
  public static final String PARAM_OUTPUT_FORMAT = "outFormat";
  /** Filtre de sélection des propriétés à retourner (si l'output est "DIMS") */ 
  public static final String PARAM_OUTPUT_RULES = "outRules";

  /** Valeur du paramètre de sortie pour récupérer les propriétés */
  public static final String OUTTYPE_PROPS = "PROPS";
  /** Valeur du paramètre de sortie pour récupérer les dimensions */
  public static final String OUTTYPE_DIMS = "DIMS";
  /** Valeur du paramètre de sortie pour convertir le média */
  public static final String OUTTYPE_STREAM = "STREAM";

  /** Valeur du paramètre de sortie {@link #PARAM_OUTPUT_FORMAT} pour récupérer un xml */
  public static final String OUTFORMAT_XML = "xml";
  /** Valeur du paramètre de sortie {@link #PARAM_OUTPUT_FORMAT} pour récupérer un json */
  public static final String OUTFORMAT_JSON = "json";

  
  
  /**
   * Interprete les paramètres passés à la transformation
   * <ul>
   *   <li>extraire les dimensions d'une vignette de la vidéo
   *   <li>extraire un information (les propriétés) sur le média
   *   <li>convertir et redimensionner la vidéo
   *   <ul>
   *     <li>conversion de format
   *     <li>modification du bitrate vidéo et audio
   *     <li>calcul des dimensions
   *   </ul>
   * </ul> 
   */
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws TransformContentException, Exception {
      // 1- recuperation des infos sur le média
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      // convertit la source en file si besoin
      File vSrcFile=FFmpeg.getSrcFile(pSrc);
      ISrcNode vSrcNode=pSrc instanceof ISrcNode ? (ISrcNode)pSrc : null;
      // ffmpeg runs once here to read the media, even for a conversion. A conversion therefore
      // takes two runs and two permits, one after the other.
      MediaInfo vMediaInfo=FFmpeg.getInfo(vSrcFile);
      MediaInfo.VideoInfo vVideoInfo=vMediaInfo.getFirstVideoInfo();
      String vSizeRules=pParams.hGetValueParam(PARAM_SIZE_RULES);
      ImgUtil.ResultSize vSize=null;
      IImgSrc vImgSrc=null;
      // calcul de la taille de sortie pour la vidéo si elle existe
      if (vVideoInfo!=null){
        vImgSrc=ImgSrcBase.createImgSrc(vSrcNode!=null ? vSrcNode : vSrcFile);
        vImgSrc.setWidthDpi(72);
        vImgSrc.setHeightDpi(72);
        vImgSrc.setWidth(vVideoInfo.getWidth());
        vImgSrc.setHeight(vVideoInfo.getHeight());
        // The size is computed whenever there is a video stream. A conversion uses it only if size
        // rules were given, while DIMS always uses it.
        vSize=ImgUtil.getSizeFromRules(vImgSrc, vSizeRules);
      } 
      if (vOutType==null || vOutType.equals(OUTTYPE_STREAM)){
        // conversion du média
        ResultBitRate vBitRates=null;
        String vBitRateRules=pParams.hGetValueParam(PARAM_BITRATE_RULES);
        if (vBitRateRules!=null) vBitRates=getBitRateFromRules(vMediaInfo, vBitRateRules);
        // The cast relies on hIsResAllowed taking only File for a conversion. An OutputStream
        // result arrives here as the temp file HTransformer creates.
        ArrayList<String> vOptions=getStreamOutputOptions(vSrcFile, vSrcNode, (File)pRes, vBitRates, vSizeRules!=null?vSize:null, pParams);
        FFmpeg.exec(vOptions, true);
      } else {
        // extraction de l'information sur le média
        String vOutFormat=pParams.hGetValueParam(PARAM_OUTPUT_FORMAT);
        // converti la sortie si besoin en writer
        Writer vWriter=null;
        if (pRes instanceof Writer) vWriter=(Writer)pRes;
        else if (pRes instanceof OutputStream) vWriter=new OutputStreamWriter((OutputStream)pRes, "UTF-8");
        if (vOutType.equals(OUTTYPE_PROPS)){
          // An outFormat other than xml or json writes nothing.
          if (vOutFormat==null || vOutFormat.equals(OUTFORMAT_XML)){
            DocumentBuilder vDocBuilder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document vMediaInfoDoc=vDocBuilder.getDOMImplementation().createDocument(null, null, null);
            vMediaInfoDoc.appendChild(vMediaInfo.toDomElement(vMediaInfoDoc));
            OutputFormat vOutputFormat=new OutputFormat(vMediaInfoDoc);
            vOutputFormat.setIndenting(true);
            XMLSerializer vSerializer=null;
              vSerializer=new XMLSerializer(vWriter, vOutputFormat);
              vSerializer.serialize(vMediaInfoDoc);
          } else if (vOutFormat.equals(OUTFORMAT_JSON)){
            IJsonSerializer vSerializer=null;
            vSerializer=new JsonSerializer(vWriter);
            vMediaInfo.toJson(vSerializer);
          }
        } else if (vOutType.equals(OUTTYPE_DIMS)){
          // DIMS needs a video stream, so audio-only media fails here.
          if (vImgSrc==null) throw LogMgr.newException("Echec à l'extraction des dimensions du média : aucune video");
          ImgUtil.getPropsFromRules(vImgSrc, vSize, pParams.hGetValueParam(PARAM_OUTPUT_RULES), vWriter);
        }
        // For an OutputStream, the OutputStreamWriter buffers text, so without the flush part of
        // it could stay unwritten.
        vWriter.flush();
      }
  }
  
  protected ArrayList<String> getStreamOutputOptions(File pSrcFile, ISrcNode pSrcNode, File pResFile, ResultBitRate pBitRates, ImgUtil.ResultSize pSize, HTransformParams pParams) throws Exception{
    // détermine les options à partir de la source et du résultat
    ArrayList<String> vOptions=new ArrayList<String>();
    // les options de base
    vOptions.add("-i");
    vOptions.add(pSrcFile.getCanonicalPath());
    // -y lets ffmpeg overwrite the result file without asking. That file may already exist, e.g.
    // the temp file HTransformer creates.
    vOptions.add("-y");
    // Allows codecs that ffmpeg marks as experimental.
    vOptions.add("-strict"); 
    vOptions.add("experimental");
    if (pSize!=null){
      vOptions.add("-s");
      // width & height doivent être pairs
      int vWidth=Math.round(pSize.getWidth());
      // Both sides are rounded, then raised to the next even number. For example, 639.6 x 359.4
      // gives 640 x 359, then 640 x 360.
      if (vWidth%2!=0) vWidth++;
      int vHeight=Math.round(pSize.getHeight());
      if (vHeight%2!=0) vHeight++; 
      vOptions.add(vWidth+"x"+vHeight);
    }
    if (pBitRates!=null){
      float vAudioBitRate=pBitRates.getAudioBitRate();
      float vVideoBitRate=pBitRates.getVideoBitRate();
      // Zero or the unknown marker -1 adds no option. The float keeps its decimal part in the
      // text, e.g. 128 becomes "128.0k".
      if (vAudioBitRate>0){
        vOptions.add("-ab"); 
        vOptions.add(vAudioBitRate+"k");
      }
      if (vVideoBitRate>0){
        vOptions.add("-vb");
        vOptions.add(vVideoBitRate+"k");
      }
    }
    // ajout des options issues des paramètres
    Map<String,String> vParamsMap=pParams.hGetMap();
    // Every other parameter becomes "-key value", or just "-key" when the value is empty, e.g. vn
    // with an empty value gives "-vn". They come before the result path, so they apply to the
    // output.
    for(String vParamKey:vParamsMap.keySet()) {
      if (vParamKey.equals(PARAM_OUTPUT_TYPE) == false
          && vParamKey.equals(PARAM_BITRATE_RULES) == false 
          && vParamKey.equals(PARAM_SIZE_RULES) == false 
          && vParamKey.equals("transform") == false ) {
        vOptions.add("-"+vParamKey);
        String vParamValue=vParamsMap.get(vParamKey);
        if (vParamValue.length()>0) vOptions.add(vParamValue);
      }
    }
    // The result path must be the last argument.
    vOptions.add(pResFile.getCanonicalPath());
    return vOptions;
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      if (vOutType==null || vOutType.equals(OUTTYPE_STREAM)){
        // The same "f" and "vn" parameters that are passed on to ffmpeg decide the type.
        String vFormat = pParams.hGetValueParam("f");
        boolean vNoVideoCodec = pParams.hGetValueParam("vn") != null;
        return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
      } else {
        if (vOutType.equals(OUTTYPE_PROPS)) {
          String vOutFormat=pParams.hGetValueParam(PARAM_OUTPUT_FORMAT);
          if (vOutFormat==null || vOutFormat.equals(OUTFORMAT_XML)) return "text/xml";
          else if (vOutFormat.equals(OUTFORMAT_JSON)) return "application/json";
          return null;
        } else if (vOutType.equals(OUTTYPE_DIMS)){
          return "text/plain";
        } else return null;
      }
  }
  
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      if (vOutType==null || vOutType.equals(OUTTYPE_STREAM)){
        String vFormat = pParams.hGetValueParam("f");
        boolean vNoVideoCodec = pParams.hGetValueParam("vn") != null;
        String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
        // An unknown format gives "", so a temp result file gets no extension.
        return (vExt != null) ? ".".concat(vExt) : "";
      } else {
        if (vOutType.equals(OUTTYPE_PROPS)) {
          String vOutFormat=pParams.hGetValueParam(PARAM_OUTPUT_FORMAT);
          if (vOutFormat==null || vOutFormat.equals(OUTFORMAT_XML)) return ".xml";
          else if (vOutFormat.equals(OUTFORMAT_JSON)) return ".json";
          return "";
        } else if (vOutType.equals(OUTTYPE_DIMS)){
          return ".txt";
        } else return "";
      }
  }
  
  /**
   * @param pClassSrc
   * @param pParams
   * @return true si pClassSrc est une extension de ISrcContent ou File
   */
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
      return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  /**
   * @param pClassRes
   * @param pParams
   * @return true si pClassRes est une extension de "File" ou de "Writer" ou de "OutputStream"
   *   selon le paramètre {@link #PARAM_OUTPUT_TYPE} 
   */
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      // Together with HTransformer.isResAllowed, a conversion also accepts an OutputStream through
      // a temp file.
      if (vOutType==null || vOutType.equals(OUTTYPE_STREAM)) return File.class.isAssignableFrom(pClassRes);
      else return OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }
  
  
  /**
   * -1 marks an unknown rate throughout. It is never scaled or bounded, and it adds no ffmpeg
   * option.
   */
  public ResultBitRate getBitRateFromRules(MediaInfo pMediaInfo, String pRules) throws Exception {
    MediaInfo.VideoInfo vFirstVideoInfo=pMediaInfo.getFirstVideoInfo();
    MediaInfo.AudioInfo vFirstAudioInfo=pMediaInfo.getFirstAudioInfo();
    // ne doit y avoir que 2 streams dans le media
    int vStreamCount=0;
    if (vFirstVideoInfo!=null) vStreamCount++;
    if (vFirstAudioInfo!=null) vStreamCount++;
    float vAudioBitRate=vFirstAudioInfo!=null?vFirstAudioInfo.getBitRate():-1;
    float vVideoBitRate=vFirstVideoInfo!=null?vFirstVideoInfo.getBitRate():-1;
    // If a rate is unknown and there are streams beyond the first audio and video, this throws.
    // The subtraction below assumes those two are the only streams.
    if ((vAudioBitRate==-1 || vVideoBitRate==-1) && pMediaInfo.getStreamInfos().size()>vStreamCount) throw LogMgr.newException("Echec lors du calcul du bitrate : trop de flux");
    // calcul du bitrate video & audio
    if (vAudioBitRate==-1 && pMediaInfo.getBitRate()!=-1 && vVideoBitRate!=-1) vAudioBitRate=pMediaInfo.getBitRate()-vVideoBitRate;
    if (vVideoBitRate==-1 && pMediaInfo.getBitRate()!=-1 && vAudioBitRate!=-1) vVideoBitRate=pMediaInfo.getBitRate()-vAudioBitRate;
    // application des règles si besoin
    if ((pRules!=null) && (pRules.length()>0)){
      CdmParser vCdmParser=CdmParser.getPooledParser();
      try {
        vCdmParser.setSource(pRules);
        int vCurrStatus=vCdmParser.gotoNextData();
        // Only a first item named Sc sets a ratio, and it is applied before any Bounds items. For
        // example, video 1000 with ratio 0.5 gives 500, and a later minV of 600 raises it to 600.
        if ((vCurrStatus&0x54)!=0) {
          if (vCdmParser.currNameEquals("Sc")){
            float vRatio=1;
            while (vCdmParser.gotoNextData() != 8) {
              if (vCdmParser.getCurrStatus()==16){
                if (vCdmParser.currNameEquals("ratio")) vRatio=Float.parseFloat(vCdmParser.getCurrValue().toString());
              } else vCdmParser.gotoEnd();
            }
            // Only known positive rates are scaled, so -1 stays -1.
            if (vAudioBitRate>0) vAudioBitRate*=vRatio;
            if (vVideoBitRate>0) vVideoBitRate*=vRatio;
          } else vCdmParser.rewindBeforeCurrentData();
        }
        while((vCdmParser.gotoNextData()&0x54)!=0){
          // Each Bounds item clamps the known rates between its limits. Unset limits are 0 and
          // Float.MAX_VALUE, and several Bounds items apply in order.
          if (vCdmParser.currNameEquals("Bounds")){
            float vMinA=0, vMaxA=Float.MAX_VALUE, vMinV=0, vMaxV=Float.MAX_VALUE;
            while (vCdmParser.gotoNextData() != 8) {
              if (vCdmParser.getCurrStatus()==16){
                if (vCdmParser.currNameEquals("minA")) vMinA=Float.parseFloat(vCdmParser.getCurrValue().toString());
                else if (vCdmParser.currNameEquals("maxA")) vMaxA=Float.parseFloat(vCdmParser.getCurrValue().toString());
                else if (vCdmParser.currNameEquals("minV")) vMinV=Float.parseFloat(vCdmParser.getCurrValue().toString());
                else if (vCdmParser.currNameEquals("maxV")) vMaxV=Float.parseFloat(vCdmParser.getCurrValue().toString());
              }
            }
            if (vAudioBitRate>0) vAudioBitRate=Math.max(Math.min(vAudioBitRate, vMaxA), vMinA);
            if (vVideoBitRate>0) vVideoBitRate=Math.max(Math.min(vVideoBitRate, vMaxV), vMinV);
          } else if (vCdmParser.getCurrStatus()==4) vCdmParser.gotoEnd();
        }
      } finally {
        // The pooled parser is returned on every path, including a bad ratio or limit value.
        CdmParser.freePooledParser(vCdmParser);
      }
    } 
    return new ResultBitRate(vAudioBitRate, vVideoBitRate);
  }

  /**
   * This is an inner class, so each instance belongs to a TransformerFFmpeg instance.
   */
  public class ResultBitRate {
    protected float fAudioBitRate;
    protected float fVideoBitRate;
    public ResultBitRate(float pAudioBitRate, float vVideoBitRate) {
      super();
      fAudioBitRate = pAudioBitRate;
      fVideoBitRate = vVideoBitRate;
    }
    public float getAudioBitRate() {
      return fAudioBitRate;
    }
    public float getVideoBitRate() {
      return fVideoBitRate;
    }
  }
  
}
