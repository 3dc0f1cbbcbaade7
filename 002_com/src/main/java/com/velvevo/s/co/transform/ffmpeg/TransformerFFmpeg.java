/*
 * Runs FFmpeg on a media source and writes one of three outputs, chosen by the outType parameter.
 * The source is first resolved to a file and probed with FFmpeg.getInfo. STREAM is the default and
 * re-encodes to a result file through command-line options. PROPS writes the probed media info as
 * XML or JSON, and DIMS writes size properties computed by ImgUtil from the first video stream's
 * dimensions. Bit rates come from Sc/Bounds rules read with a pooled CdmParser. hGetMimeType,
 * hGetFileExtension and hIsResAllowed branch on the same outType, so they must stay in step with
 * hTransform.
 */
package com.velvevo.s.co.transform.ffmpeg;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.s.co.transform.img.IImgSrc;
import com.velvevo.s.co.transform.img.ImgSrcBase;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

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

public class TransformerFFmpeg extends HTransformer {

  /**
   * Inner class holding the computed audio and video bit rates; -1 marks a rate the probe could
   * not find, and getStreamOutputOptions emits no option for any rate that is not positive.
   */
  public class ResultBitRate {
    protected float fAudioBitRate;

    protected float fVideoBitRate;
    
    public ResultBitRate(float pAudioBitRate, float pVideoBitRate) {
      this.fAudioBitRate = pAudioBitRate;
      this.fVideoBitRate = pVideoBitRate;
    }

    public float getAudioBitRate() {
      return this.fAudioBitRate;
    }

    public float getVideoBitRate() {
      return fVideoBitRate;
    }

  }

  /**
   * Nom du parametre de sortie indiquant le type de sortie : STREAM, PROPS, DIMS
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";

  /**
   * Also the mode used when outType is absent, both in hTransform and in the MIME, extension and
   * result-type checks.
   */
  public static final String OUTTYPE_STREAM = "STREAM";

  /**
   * Nom du parametre des regles de calcul du bitrate (elements Sc, Bounds)
   */
  public static final String PARAM_BITRATE_RULES = "bitRateRules";

  /**
   * Nom du parametre des regles de calcul de la taille de sortie
   */
  public static final String PARAM_SIZE_RULES = "sizeRules";

  /**
   * Writes the probed MediaInfo itself, in the format named by outFormat.
   */
  public static final String OUTTYPE_PROPS = "PROPS";
  
  /**
   * Read only for PROPS; an absent value is handled as xml.
   */
  public static final String PARAM_OUTPUT_FORMAT = "outFormat";

  public static final String OUTFORMAT_XML = "xml";
  
  public static final String OUTFORMAT_JSON = "json";

  /**
   * Writes size properties; it needs a video stream, otherwise hTransform throws.
   */
  public static final String OUTTYPE_DIMS = "DIMS";
  
  /**
   * Rules string handed to ImgUtil.getPropsFromRules in DIMS mode.
   */
  public static final String PARAM_OUTPUT_RULES = "outRules";

  /**
   * Resolves the source to a file, probes it, and derives an image size when a video stream
   * exists; it then re-encodes, or writes properties to pRes, according to outType.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws TransformContentException, Exception {
    String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    File vSrcFile = null;
    ISrcNode vSrcNode = null;
    if (pSrc instanceof ISrcContent) {
      ISrcContent vSrcContent = (ISrcContent) pSrc;
      if (pSrc instanceof ISrcNode) {
        vSrcNode = (ISrcNode) pSrc;
        int vStatus = vSrcNode.getContentStatus();
        // When the node's content status is 2, the content is looked up again by the node's own
        // content name through the paths feature, and that content's file path is used instead.
        if (vStatus == 2) vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      // Content with no local file path cannot be passed to FFmpeg, so the transform stops here.
      if (vContentPath == null) {
        throw LogMgr.newException("Echec lors de la transformation : pas de fichier source");
      }
      vSrcFile = new File(vContentPath);
    } else vSrcFile = (File) pSrc;
    MediaInfo vMediaInfo = FFmpeg.getInfo(vSrcFile);
    MediaInfo.VideoInfo vVideoInfo = vMediaInfo.getFirstVideoInfo();
    String vSizeRules = pParams.hGetValueParam(PARAM_SIZE_RULES);
    ImgUtil.ResultSize vSize = null;
    IImgSrc vImgSrc = null;
    // Without a video stream, vImgSrc and vSize stay null: STREAM then gets no -s option and DIMS
    // fails below.
    if (vVideoInfo != null) {
      vImgSrc = ImgSrcBase.createImgSrc(vSrcNode != null ? vSrcNode : vSrcFile);
      // Resolution is fixed at 72 in both directions before the size rules run, since the probe
      // gives only pixel dimensions.
      vImgSrc.setWidthDpi(72);
      vImgSrc.setHeightDpi(72);
      vImgSrc.setWidth(vVideoInfo.getWidth());
      vImgSrc.setHeight(vVideoInfo.getHeight());
      vSize = ImgUtil.getSizeFromRules(vImgSrc, vSizeRules);
    }

    String vBitRateRules = pParams.hGetValueParam(PARAM_BITRATE_RULES);
    // Bit rates are computed only for STREAM, so PROPS and DIMS never hit the too-many-streams
    // exception in getBitRateFromRules.
    ResultBitRate vBitRates = (vOutType == null || vOutType.equals(OUTTYPE_STREAM)) ? getBitRateFromRules(vMediaInfo, vBitRateRules) : null;
    if (vOutType == null || vOutType.equals(OUTTYPE_STREAM)) {
      // The size is passed only when sizeRules was given, so a video without size rules keeps its
      // own dimensions.
      ArrayList<String> vOptions = getStreamOutputOptions(vSrcFile, vSrcNode, (File) pRes, vBitRates, vSizeRules != null ? vSize : null, pParams);
      FFmpeg.exec(vOptions, true);
    } else {
      String vOutFormat = pParams.hGetValueParam(PARAM_OUTPUT_FORMAT); 
      Writer vWriter = null;
      if(pRes instanceof Writer){
        vWriter = (Writer)pRes;
      } else if(pRes instanceof OutputStream){
        // The stream is wrapped in a UTF-8 writer that is never closed; the caller keeps ownership
        // of pRes, and the flush at the end pushes the buffered characters through.
        vWriter = new OutputStreamWriter((OutputStream)pRes, "UTF-8");
      }
      if (vOutType.equals(OUTTYPE_PROPS)) {
        if (vOutFormat != null && !vOutFormat.equals(OUTFORMAT_XML)) {
          if (vOutFormat.equals(OUTFORMAT_JSON)) {
            IJsonSerializer vSerializer = null;
            vSerializer = new JsonSerializer(vWriter);
            vMediaInfo.toJson(vSerializer);
          }
        } else {
          DocumentBuilder vDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
          // The document is created empty with no root, so the media info element appended next
          // becomes its root.
          Document vMediaInfoDoc = vDocBuilder.getDOMImplementation().createDocument(null, null, null);
          vMediaInfoDoc.appendChild(vMediaInfo.toDomElement(vMediaInfoDoc));
          OutputFormat vOutputFormat = new OutputFormat(vMediaInfoDoc);
          vOutputFormat.setIndenting(true);
          XMLSerializer vSerializer = null;
          vSerializer = new XMLSerializer(vWriter, vOutputFormat);
          vSerializer.serialize(vMediaInfoDoc);
        }
      } else if (vOutType.equals(OUTTYPE_DIMS)) {
        // DIMS needs the image source built from the video dimensions above.
        if (vImgSrc == null) throw LogMgr.newException("Echec à l'extraction des dimensions du média : aucune video");
        ImgUtil.getPropsFromRules(vImgSrc, vSize, pParams.hGetValueParam(PARAM_OUTPUT_RULES), vWriter);
      }
      vWriter.flush();
    }
  }

  /**
   * Builds FFmpeg arguments in a fixed order: input, overwrite, experimental codecs, optional
   * size, bit rates, the pass-through parameters, and the output path last. vBitRates must not be
   * null.
   */
  protected ArrayList<String> getStreamOutputOptions(File vSrcFile, ISrcNode vSrcNode, File vResFile, ResultBitRate vBitRates, ImgUtil.ResultSize vSize, HTransformParams pParams) throws Exception {
    ArrayList<String> vOptions = new ArrayList<String>();
    vOptions.add("-i");
    vOptions.add(vSrcFile.getCanonicalPath());
    vOptions.add("-y");
    vOptions.add("-strict");
    vOptions.add("experimental");
    if(vSize != null){
      vOptions.add("-s");
      // Sizes are truncated, not rounded: 639.8 by 360.2 gives "639x360".
      vOptions.add((int)vSize.getWidth()+"x"+(int)vSize.getHeight());
    }
    float vAudioBitRate = vBitRates.getAudioBitRate();
    float vVideoBitRate = vBitRates.getVideoBitRate();
    if (vAudioBitRate > 0) {
      vOptions.add("-ab");
      // The float is concatenated as is, so a rate of 128 becomes "128.0k".
      vOptions.add(vAudioBitRate + "k");
    }
    if (vVideoBitRate > 0) {
      vOptions.add("-vb");
      vOptions.add(vVideoBitRate + "k");
    }
    Map<String, String> vParamsMap = pParams.hGetMap();
    for (String vParamKey : vParamsMap.keySet()) {
      // Every other parameter becomes an option named after its key, in the map's key order; for
      // example f=mp4 adds "-f" and "mp4".
      if (!vParamKey.equals(PARAM_OUTPUT_TYPE) && !vParamKey.equals(PARAM_BITRATE_RULES) && !vParamKey.equals(PARAM_SIZE_RULES) && !vParamKey.equals("transform")) {
        vOptions.add("-" + vParamKey);
        String vParamValue = vParamsMap.get(vParamKey);
        // An empty value gives a bare flag, so vn="" adds only "-vn".
        if (vParamValue.length() > 0) vOptions.add(vParamValue);
      }
    }
    // FFmpeg takes the output file as the last argument.
    vOptions.add(vResFile.getCanonicalPath());
    return vOptions;
  }
  
  /**
   * For STREAM, the type comes from the same f and vn parameters that are passed to FFmpeg as
   * options; an unrecognised outType or outFormat yields null.
   */
  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);    
    if (vOutType == null || vOutType.equals(OUTTYPE_STREAM)) {
      String vFormat = pParams.hGetValueParam("f");
      boolean vNoVideoCodec = (pParams.hGetValueParam("vn") != null);
      return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
    } else if (vOutType.equals(OUTTYPE_PROPS)) {
      String vOutFormat = pParams.hGetValueParam(PARAM_OUTPUT_FORMAT);
      if (vOutFormat == null || vOutFormat.equals(OUTFORMAT_XML))
        return "text/xml";
      else if (vOutFormat.equals(OUTFORMAT_JSON)) {
        return "application/json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)) {
      return "text/plain";
    }
    return null;
  }

  /**
   * Follows the same branches as hGetMimeType and prefixes the stream extension with a dot.
   */
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);    
    if (vOutType == null || vOutType.equals(OUTTYPE_STREAM)) {
      String vFormat = pParams.hGetValueParam("f");
      boolean vNoVideoCodec = (pParams.hGetValueParam("vn") != null);
      return "." + MediaFormats.getExtension(vFormat, vNoVideoCodec);
    } else if (vOutType.equals(OUTTYPE_PROPS)) {
      String vOutFormat = pParams.hGetValueParam(PARAM_OUTPUT_FORMAT);
      if (vOutFormat == null || vOutFormat.equals(OUTFORMAT_XML))
        return ".xml";
      else if (vOutFormat.equals(OUTFORMAT_JSON)) {
        return ".json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)) {
      return ".txt";
    }
    return null;
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // These two source kinds match hTransform, which reads the file path of any content and takes
    // any other source as a File.
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  /**
   * STREAM writes to a File through FFmpeg, while PROPS and DIMS need a Writer or OutputStream,
   * matching the casts in hTransform.
   */
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vOutType == null || vOutType.equals(OUTTYPE_STREAM)) {
      return File.class.isAssignableFrom(pClassRes);
    } else {
      return OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
    }
  }

  /**
   * Permet de calculer les bitrates a utiliser pour la transformation en fonction de
   * la regle de calcul, des bitrates de la video et des bitrates de l'audio.
   * 
   * Exemple de rules :
   *  <Sc ratio="float" />
   *  <Bounds minA="float" maxA="float" minV="float" maxV="float"/>
   *  <Bounds minA="float" maxA="float" minV="float" maxV="float"/>
   *
   * @param pMediaInfo informations du media source
   * @param pRules regles de calcul du bitrate
   * @return les bitrates audio et video calcules
   * @throws Exception
   */
  public ResultBitRate getBitRateFromRules(MediaInfo pMediaInfo, String pRules) throws Exception {
    ResultBitRate vResultBitRate = null;
    
    MediaInfo.VideoInfo vFirstVideoInfo = pMediaInfo.getFirstVideoInfo();
    MediaInfo.AudioInfo vFirstAudioInfo = pMediaInfo.getFirstAudioInfo();
    // Only the first video and first audio stream are counted, so a file with video, audio and
    // subtitles (3 streams against 2) is rejected.
    int vStreamCount = 0;
    if (vFirstVideoInfo != null)
      vStreamCount++;
    if (vFirstAudioInfo != null)
      vStreamCount++;
    if (pMediaInfo.getStreamInfos().size() > vStreamCount) {
      throw LogMgr.newException("Echec lors du calcul du bitrate : trop de flux");
    }
    float vAudioBitRate = vFirstAudioInfo != null ? vFirstAudioInfo.getBitRate() : -1;
    float vVideoBitRate = vFirstVideoInfo != null ? vFirstVideoInfo.getBitRate() : -1;
    // A missing rate is derived from the container total: with a total of 1000 and video at 872,
    // audio becomes 128. Each rate is derived only if the other one is known.
    if (vAudioBitRate == -1 && pMediaInfo.getBitRate() != -1 && vVideoBitRate != -1)
      vAudioBitRate = pMediaInfo.getBitRate() - vVideoBitRate;
    if (vVideoBitRate == -1 && pMediaInfo.getBitRate() != -1 && vAudioBitRate != -1)
      vVideoBitRate = pMediaInfo.getBitRate() - vAudioBitRate;
    // Without rules the probed or derived rates are returned unchanged.
    if (pRules != null && pRules.length() > 0) {
      // The parser comes from a pool and must be returned in the finally block, even when parsing
      // throws.
      CdmParser vCdmParser = CdmParser.getPooledParser();
      try {
        vCdmParser.setSource(pRules);
        // 0x54 : debut d'element, 8 : fin d'element, 16 : attribut, 4 : debut d'element simple
        if ((vCdmParser.gotoNextData() & 0x54) != 0) {
          // Only the first element may be Sc. Any other element is rewound so that the Bounds loop
          // below sees it.
          if (vCdmParser.currNameEquals("Sc")) {
            float vRatio = 1;
            // Reads attributes until the element end (status 8); any nested data that is not an
            // attribute is skipped whole.
            while ((vCdmParser.gotoNextData()) != 8) {
              if (vCdmParser.getCurrStatus() == 16) {
                if (vCdmParser.currNameEquals("ratio")) {
                  vRatio = Float.parseFloat(vCdmParser.getCurrValue().toString());
                }
              } else
                vCdmParser.gotoEnd();
            }
            // Scaling touches only known positive rates: 1000 with ratio 0.5 becomes 500, and -1
            // stays -1.
            if(vAudioBitRate > 0)
              vAudioBitRate *= vRatio;
            if(vVideoBitRate > 0)
              vVideoBitRate *= vRatio;
          } else
            vCdmParser.rewindBeforeCurrentData();
        }
        // Each Bounds element is applied in turn, so later bounds clamp the result of earlier
        // ones.
        while ((vCdmParser.gotoNextData() & 0x54) != 0) {
          if (vCdmParser.currNameEquals("Bounds")) {
            // An attribute left out leaves that side unbounded.
            float vMinA = 0, vMaxA = Float.MAX_VALUE, vMinV = 0, vMaxV = Float.MAX_VALUE;
            while ((vCdmParser.gotoNextData()) != 8) {
              if (vCdmParser.getCurrStatus() == 16) {
                if (vCdmParser.currNameEquals("minA")) {
                  vMinA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("maxA")) {
                  vMaxA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("minV")) {
                  vMinV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if (vCdmParser.currNameEquals("maxV")) {
                  vMaxV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                }
              }
            }
            // Clamping applies the maximum first and the minimum second, so the minimum wins when
            // they conflict. With minA=200 and maxA=100, any positive rate ends at 200.
            if(vAudioBitRate > 0)
              vAudioBitRate = Math.max(Math.min(vAudioBitRate, vMaxA), vMinA);
            if(vVideoBitRate > 0)
              vVideoBitRate = Math.max(Math.min(vVideoBitRate, vMaxV), vMinV);
          } else if (vCdmParser.getCurrStatus() == 4)
            vCdmParser.gotoEnd();
        }
      } finally {
        CdmParser.freePooledParser(vCdmParser);
      }
    }
    // Rates that are not positive are returned as they are, and getStreamOutputOptions leaves them
    // out.
    vResultBitRate = new ResultBitRate(vAudioBitRate, vVideoBitRate);
    return vResultBitRate;
  }

}
