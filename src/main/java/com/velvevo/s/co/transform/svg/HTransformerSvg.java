/*
 * Renders an SVG document, read from a File or InputStream, into a PNG or JPEG written to a File
 * or OutputStream, with Svg2img parsing the DOM and rasterizing it. hTransform reads the output
 * format, background, resolution, scale, width limits, maximum height and JPEG quality from the
 * parameters. It then parses the SVG, converts its root width attribute to pixels with
 * xGetWidthInPx, and derives the final output width. hGetMimeType and hGetFileExtension decide the
 * format from the same encod parameter as hTransform, so they match the file produced. The
 * capability checks look up their Class objects once and cache them in static fields.
 */
package com.velvevo.s.co.transform.svg;

import com.velvevo.ext.svg2img.Svg2img;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;

import java.awt.Color;
import java.awt.Paint;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public class HTransformerSvg extends HTransformer {

  /**
   * Only a case-insensitive "JPEG" selects JPEG; any other value, or none, gives PNG.
   */
  public static final String PARAM_ENCOD = "encod"; //$NON-NLS-1$
  public static final String PARAM_SCALE = "scale";
  public static final String PARAM_MINL = "minWidth";
  public static final String PARAM_MAXL = "maxWidth";
  public static final String PARAM_MAXH = "maxHeight";
  public static final String PARAM_WIDTH = "width";
  /**
   * Decoded by Color.decode, e.g. "#FFFFFF" or "0xFF0000"; no value leaves the background null.
   */
  public static final String PARAM_BG = "bg"; //$NON-NLS-1$
  public static final String PARAM_QUALITY = "quality"; //$NON-NLS-1$
  /**
   * Dots per inch used to convert physical units to pixels; 96 when absent or empty.
   */
  public static final String PARAM_RESOLUTION = "dpi"; //$NON-NLS-1$

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    try {
      // Preparation des paramètres de transformation
      String vFormat = pParams.hGetValueParam(PARAM_ENCOD); //$NON-NLS-1$
      if (vFormat != null && vFormat.equalsIgnoreCase("JPEG")) { //$NON-NLS-1$
        vFormat = "jpg"; //$NON-NLS-1$
      } else {
        vFormat = "png"; //$NON-NLS-1$
      }
      String vBgStr = pParams.hGetValueParam(PARAM_BG); //$NON-NLS-1$
      Paint vBgColor = null;
      if (vBgStr != null) {
        // An invalid color string throws NumberFormatException, which the outer catch wraps with a
        // message.
        vBgColor = Color.decode(vBgStr);
      }
      String vResolution = pParams.hGetValueParam(PARAM_RESOLUTION);
      int vResolutionF = 96;
      if (vResolution != null && vResolution.length() > 0) {
        try {
          vResolutionF = Integer.parseInt(vResolution);
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la résolution '" + vResolution + "'");
        }
      }
      String vEch = pParams.hGetValueParam(PARAM_SCALE);
      // A scale of 1 means unchanged; the scale is applied only when no explicit width is given.
      float vEchF = 1;
      if (vEch != null && vEch.length() > 0) {
        try {
          vEchF = Float.parseFloat(vEch);
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de l'échelle '" + vEch + "' (de type float).");
        }
      }
      String vMin = pParams.hGetValueParam(PARAM_MINL);
      // Zero for minWidth or maxWidth means no limit, since the checks below require a positive
      // value.
      float vMinF = 0;
      if (vMin != null && vMin.length() > 0) {
        try {
          vMinF = Float.parseFloat(vMin);
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur minimum '" + vMin + "' (de type float) de la ressource.");
        }
      }
      String vMax = pParams.hGetValueParam(PARAM_MAXL);
      float vMaxF = 0;
      if (vMax != null && vMax.length() > 0) {
        try {
          vMaxF = Float.parseFloat(vMax);
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur Maximum '" + vMax + "' (de type float) de la ressource.");
        }
      }
      String vMaxh = pParams.hGetValueParam(PARAM_MAXH);
      // Null when absent, and passed as is to Svg2img.
      Float vMaxhF = null;
      if (vMaxh != null && vMaxh.length() > 0) {
        try {
          vMaxhF = new Float(vMaxh);
        } catch (Exception e) {
          throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la hauteur Maximale '" + vMaxh + "' (de type float) de la ressource.");
        }
      }
      // Default JPEG quality is 0.8; a quality value that does not parse is ignored and the
      // default kept.
      Float vQuality = new Float(0.8);
      // Reference comparison works here because vFormat always holds one of the two literals
      // assigned above.
      if (vFormat == "jpg") {
        String vQualStr = pParams.hGetValueParam(PARAM_QUALITY);
        if (vQualStr != null) {
          try {
            vQuality = new Float(vQualStr);
          } catch (Exception e) {
          }
        }
      }
      // récupération flux output
      OutputStream vOut = null;
      // A File result is opened here, while a stream result comes from the caller; in both cases
      // this method closes the stream when done.
      if (pRes instanceof File) {
        vOut = new BufferedOutputStream(new FileOutputStream((File)pRes));
      } else {
        vOut = (OutputStream)pRes;
      }
      // récupération flux input et démarrage de la transfo
      InputStream vIn = null;
      try {
        String vUri = null;
        if (pSrc instanceof File) {
          vIn = new BufferedInputStream(new FileInputStream((File)pSrc));
        } else {
          vIn = (InputStream)pSrc;
        }
        // Lecture du SVG en DOM
        Document vDoc = Svg2img.hGetDom(vUri, vIn);
        // detection de la taille du SVG
        float vOriginalW = xGetWidthInPx(vDoc, vResolutionF);
        // On calcule la largeur finale
        float vFinalW = 0;
        String vWidth = pParams.hGetValueParam(PARAM_WIDTH);
        int vWidthF = 0;
        if (vWidth != null && vWidth.length() > 0) {
          try {
            vWidthF = Math.round(Float.parseFloat(vWidth));
          } catch (Exception e) {
            throw (Exception)HLogMgr.hAddMessage(e, "Echec à la lecture de la largeur désirée '" + vWidth + "' (de type int) de la ressource.");
          }
        }
        // An explicit width overrides scale and limits, e.g. width "120.6" gives 121. Otherwise, a
        // 400 px SVG with scale 0.5 gives 200, and minWidth 250 raises it to 250; the maximum is
        // checked only when the minimum did not apply.
        if (vWidthF != 0) {
          vFinalW = vWidthF;
        } else {
          vFinalW = vOriginalW;
          if (vEchF > 0 && vEchF != 1) {
            vFinalW = vOriginalW * vEchF;
          }
          if (vMinF > 0 && vFinalW < vMinF) {
            vFinalW = vMinF;
          } else if (vMaxF > 0 && vFinalW > vMaxF) {
            vFinalW = vMaxF;
          }
        }
        // Et on transforme !
        if (vFormat == "png") { //$NON-NLS-1$
          Svg2img.hTransformToPng(vDoc, vOut, new Float(vFinalW), vBgColor, vMaxhF);
        } else {
          Svg2img.hTransformToJpeg(vDoc, vOut, new Float(vFinalW), vBgColor, vQuality, vResolutionF, vMaxhF);
        }
      } finally {
        // Both streams are closed here, including streams passed in by the caller.
        if (vOut != null) {
          vOut.close();
        }
        if (vIn != null) {
          vIn.close();
        }
      }
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation d'une ressource (SVG).");
    }
  }

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Accepts File, InputStream and their subclasses, matching the two source cases handled in
    // hTransform.
    return (sFileClass == null ? (sFileClass = classForName("java.io.File")) : sFileClass).isAssignableFrom(pClassSrc) || (sInputStreamClass == null ? (sInputStreamClass = classForName("java.io.InputStream")) : sInputStreamClass).isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Accepts File, OutputStream and their subclasses, matching the two result cases handled in
    // hTransform.
    return (sFileClass == null ? (sFileClass = classForName("java.io.File")) : sFileClass).isAssignableFrom(pClassRes) || (sOutputStreamClass == null ? (sOutputStreamClass = classForName("java.io.OutputStream")) : sOutputStreamClass).isAssignableFrom(pClassRes);
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    if (vFormat != null && vFormat.equalsIgnoreCase("JPEG")) { //$NON-NLS-1$
      return "image/jpeg"; //$NON-NLS-1$
    } else {
      return "image/png"; //$NON-NLS-1$
    }
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vFormat = pParams.hGetValueParam(PARAM_ENCOD);
    if (vFormat != null && vFormat.equalsIgnoreCase("JPEG")) { //$NON-NLS-1$
      return ".jpg"; //$NON-NLS-1$
    } else {
      return ".png"; //$NON-NLS-1$
    }
  }

  protected float xGetWidthInPx(Document pDoc, int pResolution) throws Exception {
    // Under DOM, getAttribute returns an empty string for a missing attribute, so an absent width
    // also reaches the error below.
    String vW = pDoc.getDocumentElement().getAttribute("width"); //$NON-NLS-1$
    if (vW == null || vW.length() == 0) {
      throw HLogMgr.hNewException("L'attribut 'width' dans un document SVG est obligatoire.");
    }
    String vValStr = vW;
    float vValInUnit = 0;
    float vValInPx = 0;
    // Each unit suffix is two characters and is stripped before parsing, e.g. at 96 dpi "72pt"
    // gives 96 px, and "10mm" or "1cm" give about 37.8 px.
    if (vW.endsWith("pt")) {
      vValStr = vW.substring(0, vW.length() - 2);
      vValInUnit = Float.parseFloat(vValStr);
      vValInPx = (vValInUnit * pResolution) / 72.0f;
    } else if (vW.endsWith("mm")) {
      vValStr = vW.substring(0, vW.length() - 2);
      vValInUnit = Float.parseFloat(vValStr);
      vValInPx = (vValInUnit * pResolution) / 25.4f;
    } else if (vW.endsWith("cm")) {
      vValStr = vW.substring(0, vW.length() - 2);
      vValInUnit = Float.parseFloat(vValStr);
      vValInPx = (vValInUnit * pResolution) / 2.54f;
    } else if (vW.endsWith("px")) {
      vValStr = vW.substring(0, vW.length() - 2);
      vValInUnit = Float.parseFloat(vValStr);
      vValInPx = vValInUnit;
    } else if (vW.endsWith("pc")) {
      vValStr = vW.substring(0, vW.length() - 2);
      vValInUnit = Float.parseFloat(vValStr);
      // Example: at 96 dpi, "2pc" gives 32 px.
      vValInPx = (vValInUnit * pResolution) / 6.0f;
    } else {
      // A width without a recognized suffix is read as pixels, e.g. "300" gives 300; any other
      // suffix, such as "%", makes parseFloat throw.
      vValInUnit = Float.parseFloat(vValStr);
      vValInPx = vValInUnit;
    }
    return vValInPx;
  }

  /**
   * Cached Class objects, each filled on first use by the capability checks.
   */
  static Class sFileClass;
  static Class sInputStreamClass;
  static Class sOutputStreamClass;

  /**
   * Method implements Class.forName(name).
   *
   * @param name
   *          the fully qualified name of the desired class.
   * @return the Class object for the class with the specified name.
   */
  static Class classForName(final String name) {
    try {
      try {
        return Class.forName(name);

      } catch (final ClassNotFoundException ex) {
        // A missing class is rethrown as an unchecked NoClassDefFoundError that keeps the original
        // as its cause.
        throw new NoClassDefFoundError().initCause(ex);
      }
    } catch (final Throwable ex_1) {
      throw sneakyThrow(ex_1);
    }
  }

  /**
   * The erased cast lets any checked Throwable escape undeclared; the method never returns, and
   * its RuntimeException return type only lets callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
