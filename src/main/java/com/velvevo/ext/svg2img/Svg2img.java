package com.velvevo.ext.svg2img;

import java.awt.Paint;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

/**
 * Rendu d'un SVG en image PNG ou JPEG (Batik) : lecture du SVG en DOM, puis transcodage à une largeur donnée.
 */
public class Svg2img {

  /**
   * Uri de base donnée au document quand l'appelant n'en fournit pas (les références relatives sont alors
   * résolues depuis le dossier courant).
   */
  protected static final String DEFAULT_URI = new File("svg2img.svg").getAbsoluteFile().toURI().toString();

  /**
   * Lit le SVG en DOM SVG.
   * 
   * @param pUri uri du document (résolution des références relatives), peut être null
   * @param pIn le flux du SVG (non fermé ici)
   */
  public static Document hGetDom(String pUri, InputStream pIn) throws Exception {
    SAXSVGDocumentFactory vFactory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
    return vFactory.createDocument(pUri != null ? pUri : DEFAULT_URI, pIn);
  }

  /**
   * Rendu en PNG.
   * 
   * @param pWidth largeur de l'image en pixels (null ou <=0 : largeur du SVG)
   * @param pBgColor couleur de fond (null : transparent)
   * @param pMaxHeight hauteur maximale en pixels (null : non bornée), le ratio est conservé
   */
  public static void hTransformToPng(Document pDoc, OutputStream pOut, Float pWidth, Paint pBgColor, Float pMaxHeight) throws Exception {
    PNGTranscoder vTranscoder = new PNGTranscoder();
    xSetSize(vTranscoder, pWidth, pMaxHeight);
    if (pBgColor != null) vTranscoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, pBgColor);
    vTranscoder.transcode(new TranscoderInput(pDoc), new TranscoderOutput(pOut));
    // The output stream is flushed but left open for the caller.
    pOut.flush();
  }

  /**
   * Rendu en JPEG.
   * 
   * @param pWidth largeur de l'image en pixels (null ou <=0 : largeur du SVG)
   * @param pBgColor couleur de fond (null : blanc)
   * @param pQuality qualité de compression entre 0 et 1 (null : défaut de l'encodeur)
   * @param pResolution résolution en dpi (conversion des unités physiques du SVG, inscrite dans le JPEG)
   * @param pMaxHeight hauteur maximale en pixels (null : non bornée), le ratio est conservé
   */
  public static void hTransformToJpeg(Document pDoc, OutputStream pOut, Float pWidth, Paint pBgColor, Float pQuality, int pResolution, Float pMaxHeight) throws Exception {
    JPEGTranscoder vTranscoder = new JPEGTranscoder();
    xSetSize(vTranscoder, pWidth, pMaxHeight);
    if (pBgColor != null) vTranscoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, pBgColor);
    // The quality is clamped to [0, 1]; for example 1.5 becomes 1.
    if (pQuality != null) vTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, Float.valueOf(Math.max(0f, Math.min(1f, pQuality.floatValue()))));
    // There are 25.4 mm per inch, so 96 dpi gives about 0.2646 mm per pixel. A resolution of 0 or
    // less keeps the transcoder default.
    if (pResolution > 0) vTranscoder.addTranscodingHint(SVGAbstractTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, Float.valueOf(25.4f / pResolution));
    vTranscoder.transcode(new TranscoderInput(pDoc), new TranscoderOutput(pOut));
    pOut.flush();
  }

  protected static void xSetSize(ImageTranscoder pTranscoder, Float pWidth, Float pMaxHeight) {
    // A null or non-positive size adds no hint, so the transcoder falls back to the SVG's own size
    // and no height bound.
    if (pWidth != null && pWidth.floatValue() > 0) pTranscoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, pWidth);
    if (pMaxHeight != null && pMaxHeight.floatValue() > 0) pTranscoder.addTranscodingHint(SVGAbstractTranscoder.KEY_MAX_HEIGHT, pMaxHeight);
  }
}
