/*
 * Converts LaTeX formula text into a MathML XML document. hTransform takes the LaTeX from the
 * content parameter, or else reads it from the source object. It builds a DOM element with
 * Latex2MathML, appends it as the root of a new Xerces document and serializes that document to a
 * File, OutputStream or Writer. The serializer's output format comes from
 * HTransformerXml.xCreateOuputFormat, which reads the same parameter keys declared here.
 * hIsResAllowed accepts only those three result kinds, and the remaining getters supply the MIME
 * type and file extension, each of which a parameter can override.
 */
package com.velvevo.s.co.transform.latex;

import com.velvevo.ext.latex.Latex2MathML;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xml.HTransformerXml;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTransformerLatex2MathMl extends HTransformer {

  /**
   * When content is present it replaces the source object entirely, and compatibility turns on
   * setOOCompatibility only for the exact value "OO".
   */
  public static final String PARAM_CONTENT            = "content";
  public static final String PARAM_FONTCOLOR          = "fontColor";
  public static final String PARAM_FONTFAMILY         = "fontFamily";
  public static final String PARAM_COMPATIBILITY      = "compatibility";
  
  /**
   * srcEncoding is read by xGetSrcEncoding, fileExt and mimeType by the getters below, and the
   * other keys match those that HTransformerXml.xCreateOuputFormat reads when the serializer is
   * built.
   */
  public static final String PARAM_SRCENCODING        = "srcEncoding";
  public static final String PARAM_ENCODING           = "encoding";
  public static final String PARAM_INDENT             = "indent";
  public static final String PARAM_OMIT_XML_DECLARATION = "omitXmlDeclaration";
  public static final String PARAM_OMIT_DOCTYPE         = "omitDoctype";
  public static final String PARAM_DOCTYPE_SYSTEM       = "doctypeSystem";
  public static final String PARAM_DOCTYPE_PUBLIC       = "doctypePublic";
  public static final String PARAM_FILE_EXTENSION       = "fileExt";
  public static final String PARAM_MIME_TYPE            = "mimeType";
  
  public static final String VALUE_YES                = "yes";
  
  /**
   * Class caches for hIsResAllowed, filled on first use and shared by all instances because they
   * are static.
   */
  static Class fileClass = null;
  static Class outputStreamClass = null;
  static Class writerClass = null;
  
  @SuppressWarnings("deprecation")
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // Recuperation du latex source :
    String vSrcLatex = pParams.hGetValueParam(PARAM_CONTENT);
    // The source is read before the try block, so a failure while reading it propagates without
    // the LaTeX error message added below.
    if (vSrcLatex == null) {
      if (pSrc instanceof InputStream) {
        // The caller's stream is decoded with srcEncoding, which defaults to UTF-8, and is left
        // open.
        vSrcLatex = HStream.hGetString(new InputStreamReader((InputStream)pSrc, xGetSrcEncoding(pParams)));
      } else if (pSrc instanceof File) {
        File vSrc = (File) pSrc;
        // A directory stands for the file of the same name inside it, so a directory named formula
        // is read as formula/formula.
        if (vSrc.isDirectory()) vSrc = new File(vSrc, vSrc.getName());
        InputStream vInput = new BufferedInputStream(new FileInputStream(vSrc));
        try {
          vSrcLatex = HStream.hGetString(new InputStreamReader(vInput, xGetSrcEncoding(pParams)));
        } finally {
          vInput.close();
        }
      } else if (pSrc instanceof Reader) {
        vSrcLatex = HStream.hGetString((Reader)pSrc);
      } else {
        // Any other source, a String included, is used through toString(); a null source with no
        // content parameter throws NullPointerException here.
        vSrcLatex = pSrc.toString();
      }  
    }
    // Preparation de la zone de resultat mathml :
    XMLSerializer vSer = null;
    OutputStream vResultStream = null; 
    try {
      if (pRes instanceof OutputStream) {
        vSer = new XMLSerializer((OutputStream)pRes, HTransformerXml.xCreateOuputFormat(pParams));
      } else if (pRes instanceof File) {
        // Only this branch opens a stream itself, and it keeps the stream in vResultStream so that
        // the finally block can close it.
        vResultStream = new BufferedOutputStream(new FileOutputStream((File) pRes));
        vSer = new XMLSerializer(vResultStream, HTransformerXml.xCreateOuputFormat(pParams));
      } else {
        // Any other result is cast to Writer, so a type that hIsResAllowed would refuse fails here
        // with a ClassCastException, wrapped by the catch below.
        vSer = new XMLSerializer((Writer) pRes, HTransformerXml.xCreateOuputFormat(pParams));
      }
      // creation du document xml selon w3c, a partir desquel tranformer le Latex
      Document vDoc = new DocumentImpl();
      // Initialisation du transformer :
      Latex2MathML vTransf = new Latex2MathML();
      String vFontColor = pParams.hGetValueParam(PARAM_FONTCOLOR);
      // A null or empty colour or font family leaves the Latex2MathML default unchanged.
      if ((vFontColor != null) && (vFontColor.length()>0)) {
        vTransf.setColor(vFontColor);
      }
      String vFontFamily = pParams.hGetValueParam(PARAM_FONTFAMILY);
      if ((vFontFamily != null) && (vFontFamily.length()>0)) {
        vTransf.setFontFamily(vFontFamily);
      }
      String vOoCompatibility = pParams.hGetValueParam(PARAM_COMPATIBILITY);
      if ((vOoCompatibility != null) && (vOoCompatibility.compareTo("OO")==0)) {
        vTransf.setOOCompatibility(true);
      }
      // appel de la transformation :
      Element vElt = vTransf.transformAsDom(vSrcLatex, vDoc);
      // placement du resulat dans le document
      vDoc.appendChild(vElt);
      // Serialisation du resultat : 
      vSer.setNamespaces(true);
      // The element is created with vDoc as its owner and becomes the document root, and namespace
      // output is enabled before writing.
      vSer.serialize(vDoc);
    } catch(Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une formule Latex en MathML : "+vSrcLatex);
    } finally {
      // Errors on close are ignored so that they cannot replace an exception already thrown.
      if (vResultStream != null) 
        try { vResultStream.close(); } catch (Exception e) {}
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Every source type is accepted because hTransform falls back to toString().
    return true;
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Each ternary loads its class once; isAssignableFrom also accepts subclasses such as
    // FileOutputStream.
    if ( (fileClass != null ? fileClass : (fileClass = loadClass("java.io.File"))).isAssignableFrom(pClassRes)) return true;
    if ( (outputStreamClass != null ? outputStreamClass : (outputStreamClass = loadClass("java.io.OutputStream"))).isAssignableFrom(pClassRes)) return true;
    if ( (writerClass != null ? writerClass : (writerClass = loadClass("java.io.Writer"))).isAssignableFrom(pClassRes)) return true;
    return false;
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    // Only a null parameter falls back to the default, so an empty string is returned as it is.
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    if (vMime != null) return vMime;
    return "text/mathml+xml";
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if (vExt != null) return vExt;
    return ".xml";
  }
  
  /**
   * Unlike the getters, this method treats an empty value like a missing one and returns UTF-8.
   */
  protected String xGetSrcEncoding(HTransformParams pParams) throws Exception {
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    if ((vSrcEnc != null) && (vSrcEnc.length()>0)) return vSrcEnc;
    return "UTF-8";
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked ClassNotFoundException into an Error that carries it as the cause, so
      // callers need no catch.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }  
  }
}
