/*
 * Scales an image read from a File or InputStream and re-encodes it to a File or OutputStream with
 * JAI. hTransform reads the string parameters and falls back to defaults for absent ones. When no
 * DPI is forced, it probes the stream's DPI with ImageInfo, then rewinds and decodes the image.
 * ImgUtil.getSize turns the size bounds into one scale factor and a rotation flag, which drive
 * optional "scale" and "rotate" operations before "encode". hGetMimeType and hGetFileExtension map
 * the same type parameter, with the same JPEG default, to the output description.
 */
package com.velvevo.s.co.transform.jai;

import org.devlib.schmidt.imageinfo.ImageInfo;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.img.ImgUtil;
import com.velvevo.s.fw.log.HLogMgr;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * <p>
 * Change d'<b>échelle</b> une image et peut en changer l'<b>encodage</b>.
 * </p>
 * <p>
 * <b>Contexte :</b><br>
 * fichier ou stream contenant une image en entrée, fichier ou stream en sortie
 * </p>
 * <p>
 * <b>Paramètres d'invocation :</b>
 * </p>
 * <ul>
 * <li><b>scale</b> : réel, multiplicateur de l'échelle de l'image en
 * sortie
 * </li>
 * <li><b>interpolation</b> : type d'algo pour l'échelle (bicubic,
 * bilinear, nearest)
 * </li>
 * <li><b>unit</b> : {cm/px}. (default: px), la même unité sera appliquée aux paramètres suivant</li>
 * <li><b>dpi</b> : permet de forcer le dpi, mais a utiliser avec précaution.</li>
 * <li><b>minWidth, maxWidth, minHeight, maxHeight</b> : réel, taille du
 * coté en sortie</li>
 * <li><b>type</b> : type d'image en sortie ( PNG, JPEG, ...) </li>
 * <li><b>allowRotation</b> : true/false, permet d'autorise une rotation de l'image lors du calcul de taille minimim.</li>
 * </ul>
 */
public class HTransformerScaleJai extends HTransformer {

  //---------------------------- Parametres ----------------------------//
  public static final String PARAM_ECH = "scale";
  /**
   * Parameter names looked up in HTransformParams; the four size bounds are parsed as floats,
   * default to 0 when absent, and are read in the unit given by unit.
   */
  public static final String PARAM_MINL = "minWidth";
  public static final String PARAM_MAXL = "maxWidth";
  public static final String PARAM_MINH = "minHeight";
  public static final String PARAM_MAXH = "maxHeight";
  public static final String PARAM_ENCOD = "type";
  public static final String PARAM_ROTATION = "allowRotation";
  public static final String PARAM_ALGO = "interpolation";
  public static final String PARAM_UNIT = "unit";
  public static final String PARAM_DPI = "dpi";

  /**
   * Once the input is opened it is closed in finally, and so is the output, including an
   * OutputStream passed in by the caller, so callers must not reuse it afterwards. Failures are
   * rethrown wrapped with a message via HLogMgr.
   */
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    OutputStream vResult = null;
    SeekableStream vSeekStream = null;
    InputStream vStream;
    if (pSrc instanceof InputStream) {
      vStream = (InputStream) pSrc;
    } else {
      File vSrc = (File) pSrc;
      // A directory source is read through the file inside it that has the directory's own name,
      // e.g. directory "photo" reads "photo/photo".
      if (vSrc.isDirectory()) {
        vStream = new BufferedInputStream(new FileInputStream(new File(vSrc, vSrc.getName())));
      } else {
        vStream = new BufferedInputStream(new FileInputStream(vSrc));
      }
    }
    try {
      String vEch = pParams.hGetValueParam(PARAM_ECH);
      String vAlgo = pParams.hGetValueParam(PARAM_ALGO);
      String vMinW = pParams.hGetValueParam(PARAM_MINL);
      String vMaxW = pParams.hGetValueParam(PARAM_MAXL);
      String vMinH = pParams.hGetValueParam(PARAM_MINH);
      String vMaxH = pParams.hGetValueParam(PARAM_MAXH);
      String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
      String vUnit = pParams.hGetValueParam(PARAM_UNIT);
      String vDpi = pParams.hGetValueParam(PARAM_DPI);
      String vAllowRotation = pParams.hGetValueParam(PARAM_ROTATION);

      // The "JPEG" default matches hGetMimeType and hGetFileExtension, so the encoded format and
      // the advertised type agree when type is absent.
      if ((vFormat == null) || (vFormat.length() == 0)) {
        vFormat = "JPEG";
      }
      // Backward seeking is enabled because ImageInfo consumes the header first and the stream is
      // rewound to 0 before JAI decodes it.
      vSeekStream = SeekableStream.wrapInputStream(vStream, true);

      // Scale defaults to 1, meaning no change. Text that Float.parseFloat rejects aborts the
      // transform with a message naming that text, as in the parsing blocks below.
      float vEchF = 1.0f;
      if ((vEch != null) && (vEch.length() > 0)) {
        try {
          vEchF = Float.parseFloat(vEch);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de l'échelle '" + vEch + "' (de type float).");
        }
      }

      float vMinWF = 0.0f;
      if ((vMinW != null) && (vMinW.length() > 0)) {
        try {
          vMinWF = Float.parseFloat(vMinW);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur minimum '" + vMinW + "' (de type float) de la ressource.");
        }
      }

      float vMaxWF = 0.0f;
      if ((vMaxW != null) && (vMaxW.length() > 0)) {
        try {
          vMaxWF = Float.parseFloat(vMaxW);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur maximum '" + vMaxW + "' (de type float) de la ressource.");
        }
      }

      float vMinHF = 0.0f;
      if ((vMinH != null) && (vMinH.length() > 0)) {
        try {
          vMinHF = Float.parseFloat(vMinH);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur minimum '" + vMinH + "' (de type float) de la ressource.");
        }
      }

      float vMaxHF = 0.0f;
      if ((vMaxH != null) && (vMaxH.length() > 0)) {
        try {
          vMaxHF = Float.parseFloat(vMaxH);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur maximum '" + vMaxH + "' (de type float) de la ressource.");
        }
      }

      // A dpi of 0 means none was forced; a forced value skips the header probe below.
      int vDpiI = 0;
      if ((vDpi != null) && (vDpi.length() > 0)) {
        try {
          vDpiI = Integer.parseInt(vDpi);
        } catch (Exception e) {
          throw (Exception) HLogMgr.hAddMessage(e, "Echec à la lecture de la qualité '" + vDpi + "' (de type int) de la ressource.");
        }
      }
      if ((vUnit == null) || (vUnit.length() == 0)) {
        vUnit = "px";
      }

      // Only a case-insensitive "true" enables rotation; any other text, or none, leaves it off.
      boolean vAllowRotationB = false;
      if ((vAllowRotation != null) && (vAllowRotation.equalsIgnoreCase("true"))) {
        vAllowRotationB = true;
      }

      int vWidthOri = 0, vHeightOri = 0;

      // A JPEG mime type with a positive physical width DPI is the only case where the probe
      // replaces the 0.
      if (vDpiI == 0) { // on tente de lire le paramêtre dpi
        ImageInfo vImageInfo = new ImageInfo();
        vImageInfo.setDetermineImageNumber(false);
        vImageInfo.setCollectComments(false);
        vImageInfo.setInput(vSeekStream);
        // An unrecognised format ends the method without output; the finally block still closes
        // the streams.
        if (!vImageInfo.check()) {
          System.err.println("Ce format d'image n'est pas support\u00e9");
          return;
        }
        String vValueMimeType = vImageInfo.getMimeType();
        int vValueQ = vImageInfo.getPhysicalWidthDpi();
        if ((vValueMimeType == "image/jpeg")||(vValueMimeType == "image/pjpeg")) {
          if (vValueQ > 0) {
            vDpiI = vValueQ;
          }
        }
      }
      
      // Rewinds past the bytes ImageInfo read so JAI decodes from the first byte.
      vSeekStream.seek(0);
      RenderedOp vIm = JAI.create("stream", vSeekStream);
      RenderedOp vImRes = vIm;
      // 72 DPI is used when neither the parameter nor a JPEG header gave one, for example for a
      // PNG with unit=cm.
      if(vDpiI==0){
        vDpiI =72;
      }
      vWidthOri = vIm.getWidth();
      vHeightOri = vIm.getHeight();
      // Each bound is converted to pixels with the DPI only when unit is exactly "cm"; compareTo
      // is case-sensitive, so "CM" is treated as pixels. The returned Size carries the final
      // factor and whether a quarter turn is wanted.
      ImgUtil.Size vImgSizeMgr = ImgUtil.getSize(vWidthOri, vHeightOri, vEchF, vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMinWF, vDpiI) : vMinWF,
          vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMinHF, vDpiI) : vMinHF, vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMaxWF, vDpiI) : vMaxWF,
          vUnit.compareTo("cm") == 0 ? ImgUtil.cmToPx(vMaxHF, vDpiI) : vMaxHF, vAllowRotationB);
      
      // Missing or unknown names fall back to INTERP_BICUBIC_2, a different variant from the one
      // "bicubic" selects.
      Interpolation vInterpolation;
      if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("bicubic"))) {
        vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BICUBIC);
      } else if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("bilinear"))) {
        vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);
      } else if ((vAlgo != null) && (vAlgo.equalsIgnoreCase("nearest"))) {
        vInterpolation = Interpolation.getInstance(Interpolation.INTERP_NEAREST);
      } else {
        vInterpolation = Interpolation.getInstance(Interpolation.INTERP_BICUBIC_2);
      }

      float vFinalScale = vImgSizeMgr.getScale();
      // A factor of exactly 1, or one that is not positive, skips scaling and keeps the decoded
      // image. Otherwise both axes use the same factor, so the aspect ratio is preserved.
      if (vFinalScale > 0 && vFinalScale != 1.) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(vIm);
        pb.add(vFinalScale);//scale in x direction
        pb.add(vFinalScale);//scale in y direction
        pb.add(0.0F);//translation in x direction
        pb.add(0.0F);//translation in y direction
        pb.add(vInterpolation);

        // The zero border extender supplies zero-valued pixels when interpolation samples beyond
        // the image edges.
        RenderingHints rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
        vImRes = JAI.create("scale", pb, rh);
      }

      // Rotation runs after scaling, on the scaled result, with the same interpolation.
      if (vImgSizeMgr.isWithRotate()) {
        // -90 degrees is converted to radians, as JAI rotate expects, for a quarter turn about the
        // given centre.
        float angleRad = (float) java.lang.Math.toRadians(-90);//Rotation d'un quart de tour autour du centre de l'image d'origine
        float centerX = vWidthOri / 2f;
        float centerY = vHeightOri / 2f;
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(vImRes);
        pb.add(centerX);
        pb.add(centerY);
        pb.add(angleRad);
        pb.add(vInterpolation);

        RenderingHints rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
        vImRes = JAI.create("rotate", pb, rh);
      }

      // The output is opened only after all processing, so a failure earlier creates no output
      // file.
      if (pRes instanceof OutputStream) {
        vResult = (OutputStream) pRes;
      } else {
        vResult = new BufferedOutputStream(new FileOutputStream((File) pRes));
      }
      // Encodes with the codec named by vFormat, using default encoding parameters.
      JAI.create("encode", vImRes, vResult, vFormat, null);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource.");
    } finally {
      vStream.close();
      if (vSeekStream != null) {
        vSeekStream.close();
      }
      if (vResult != null) {
        vResult.close();
      }
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  /**
   * The mapping is case-sensitive: "PNG" gives image/png, but "png" falls to the generic "image".
   */
  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    if ((vFormat == null) || (vFormat.length() == 0)) {
      vFormat = "JPEG";
    }
    if (vFormat.equals("JPEG")) {
      return "image/jpeg";
    } else if (vFormat.equals("PNG")) {
      return "image/png";
    } else if (vFormat.equals("GIF")) {
      return "image/gif";
    } else {
      return "image";
    }
  }
  
  /**
   * Same case-sensitive mapping for the extension; "png" or "TIFF" gives an empty string.
   */
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    if ((vFormat == null) || (vFormat.length() == 0)) {
      vFormat = "JPEG";
    }
    if (vFormat.equals("JPEG")) {
      return ".jpg";
    } else if (vFormat.equals("PNG")) {
      return ".png";
    } else if (vFormat.equals("GIF")) {
      return ".gif";
    } else {
      return "";
    }
  }
}
