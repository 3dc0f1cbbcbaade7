/*
 * Scales or rotates an image with ImageMagick's convert or, for outType DIMS, writes the computed
 * dimensions as text instead. hTransform opens an image source and gets a target size from
 * sizeRules through ImgUtil. It then passes that size either to xPropsTransform, which formats it
 * with outRules, or to xConvertTransform, which runs a single convert process. A source that has
 * no file on disk is first copied to a temporary file, which is deleted afterwards.
 */
package com.velvevo.s.co.transform.img;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.TransformContentException;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class HTransformerScale extends HTransformer {

  /**
   * Format en sortie pour l'image (JPEG par défaut)
   */
  public static final String    PARAM_OUTPUT_TYPE = "outType";
  
  /** PNG */
  public static final String    OUTTYPE_PNG       = "PNG";

  /** GIF */
  public static final String    OUTTYPE_GIF       = "GIF";

  /** JPEG */
  public static final String    OUTTYPE_JPEG      = "JPEG";

  /**
   * Cet outtype indique que le résultat n'est pas une image, mais ses propriétés (suivant {@link #PARAM_OUTPUT_RULES})
   */
  public static final String    OUTTYPE_DIMS      = "DIMS";
  
  /**
   * Sets of rules to describe a new image size and resolution
   */
  public static final String    PARAM_SIZERULES   = "sizeRules";
  
  /**
   * Calcule un résultat à partir de {@link #PARAM_SIZERULES} et les met en forme en texte suivant une str.
   * Uniquement si l'{@link #PARAM_OUTPUT_TYPE} = {@link #OUTTYPE_DIMS}
   */
  public static final String    PARAM_OUTPUT_RULES   = "outRules";

  
  public HTransformerScale() {}


  /**
   * The size is computed before the output type is checked, so sizeRules is evaluated in both
   * modes.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    try {
      String vRules = pParams.hGetValueParam(PARAM_SIZERULES);
      ImgUtil.ResultSize vNewSize = ImgUtil.getSizeFromRules(vSrc, vRules);
      String vOutType = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
      if (vOutType == null || vOutType.length() == 0) vOutType = OUTTYPE_JPEG;
      if (vOutType.equals(OUTTYPE_DIMS)) {
        xPropsTransform(vSrc, vNewSize, pRes, pParams);
      } else {
        File vSrcFile = vSrc.getFile();
        // A stream-only source is copied to a temporary file that is deleted after the conversion,
        // whether it succeeds or fails.
        if (vSrcFile == null) {
          vSrcFile = File.createTempFile("convert", "");
          try {
            InputStream vSrcStream = vSrc.getInputStream();
            try {
              OutputStream vOut = new FileOutputStream(vSrcFile);
              try {
                StreamUtils.write(vSrcStream, vOut);
              } finally {
                vOut.close();
              }
            } finally {
              vSrcStream.close();
            }
            xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
          } finally {
            vSrcFile.delete();
          }
        } else {
          xConvertTransform(vSrcFile, vNewSize, pRes, vOutType, pParams);
        }
      }
    } catch (Exception e) {
      // Every failure is rethrown with a scaling message added to it.
      throw LogMgr.addMessage(e, "Scaling image failed.");
    } finally {
      if (vSrc != null) vSrc.close();
    }

  }
  
  /**
   * pRes is handed unchanged to ImgUtil, which writes the outRules text.
   */
  protected void xPropsTransform(IImgSrc pSrc, ImgUtil.ResultSize pNewSize, Object pRes, HTransformParams pParams) throws Exception{
    String vRules = pParams.hGetValueParam(PARAM_OUTPUT_RULES);
    ImgUtil.getPropsFromRules(pSrc, pNewSize, vRules, pRes);
  }
  
  /**
   * Builds the argument list: program, source, an optional "-scale WxH!", an optional "-rotate
   * -90", then "FORMAT:destination".
   */
  protected void xConvertTransform(File pSrcFile, ImgUtil.ResultSize pNewSize, Object pRes, String pOutputType, HTransformParams pParams) throws Exception {
    File vResFile = (File) pRes;
    ArrayList vCmds = new ArrayList(8);
    vCmds.add(ImageMagick.getCommand("convert"));
    vCmds.add(pSrcFile.getCanonicalPath());
    // A scale of 0, a negative scale or exactly 1.0 adds no resize. Example: a target of 99.6 x
    // 49.8 rounds to "100x50!", and the "!" makes ImageMagick use that exact size, ignoring the
    // aspect ratio.
    if (pNewSize.getScale()>0 && pNewSize.getScale()!=1.0 ){ //Si on apporte une modification dimensionnelle
      vCmds.add("-scale"); // resize une image en prenant comme argument la nouvelle largeur suivie de la hauteur
      vCmds.add(Math.round(pNewSize.getWidth()) + "x" + Math.round(pNewSize.getHeight())+"!");
    }
    // Both checks use the same flag, so the option and its value are always added together.
    if (pNewSize.isWithRotate()) vCmds.add("-rotate");
    if (pNewSize.isWithRotate()) vCmds.add("-90");
    // Conversion et sauvegarde du nouveau fichier
    vCmds.add(pOutputType + ":" + vResFile.getCanonicalPath()); // identifie le format suivi par le chemin d'accès du fichier
    String[] vCommands = (String[]) vCmds.toArray(new String[vCmds.size()]);
    try {
      Process vProcess = Runtime.getRuntime().exec(vCommands, null, null);
      Future<StringBuilder>  vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
      // blocks until completion of external prog
      vProcess.waitFor();
      StringBuilder vErr = vPipeErr.get();
      // Output on stderr fails the conversion even when the exit code is 0.
      if (vProcess.exitValue()!=0 || vErr.length()>0) { throw new TransformContentException("ImageMagick process failed : " + vProcess.exitValue() + "\n" + vErr); }
    } catch (IOException e) {
      throw LogMgr.addMessage(e, "ImageMagick not found.", ILogMsg.LogType.Warning);
    } catch (TransformContentException e) {
      throw e;
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(new TransformContentException().initCause(e), "ImageMagick convert failed.", ILogMsg.LogType.Warning);
    }
  }
  
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams){
    return ImgSrcBase.isSrcAllowed(pClassSrc,pParams);
  }
  
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams){
    // DIMS output also needs a File result, and xConvertTransform casts pRes to File.
    return File.class.isAssignableFrom(pClassRes);
  }
  
  /**
   * DIMS output is plain text; unknown types fall back to the generic "image".
   */
  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vFormat==null || vFormat.length()==0) vFormat=OUTTYPE_JPEG;
    if(vFormat.equals(OUTTYPE_JPEG)) return "image/jpeg";
    if(vFormat.equals(OUTTYPE_PNG)) return "image/png";
    if(vFormat.equals(OUTTYPE_GIF)) return "image/gif";
    if(vFormat.equals(OUTTYPE_DIMS)) return "text/plain";
    return "image";
  }
  
  /**
   * DIMS gives ".txt"; types that are not recognised give an empty extension.
   */
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_OUTPUT_TYPE);
    if (vFormat==null || vFormat.length()==0) vFormat=OUTTYPE_JPEG;
    if (vFormat.equals(OUTTYPE_JPEG)) return ".jpg";
    if (vFormat.equals(OUTTYPE_PNG)) return ".png";
    if (vFormat.equals(OUTTYPE_GIF)) return ".gif";
    if (vFormat.equals(OUTTYPE_DIMS)) return ".txt";
    return "";
  }
  

  /**
   * Runs a DIMS example: pArgs[0] is the source, pArgs[1] receives the formatted text and an
   * optional pArgs[2] sets the ImageMagick bin folder.
   */
  public static void main(String[] pArgs) {
    try {
      LogMgr.subscribeAsString(System.out, false);
      HTransformerScale vTrsf = new HTransformerScale();
      ImageMagick.setImBinFolderPath(pArgs.length > 2 ? pArgs[2] : null);
      // On créé la chaine de paramètres à la main
      String  vPar = "transform=imgScale&"+
                     PARAM_OUTPUT_TYPE + "=" + OUTTYPE_DIMS +"&"+
                     PARAM_SIZERULES + "=Dim(minDpi'96' maxDpi'96' ScSCS(fontPt'10') Bounds(unit'mm' maxW'10' Rotate() ))" +"&"+
                     PARAM_OUTPUT_RULES + "=Str(pattern'wpx:$wpx, wmm:$wmm, hpx:$hpx, dpi:$dpi, rot:$rot(yes,no), scs:$scs, lcs:$lcs')";
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vPar, "UTF-8");
      vTrsf.hTransform(FsMiniFactory.newNodeFromPath(pArgs[0], true), new File(pArgs[1]), vParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
