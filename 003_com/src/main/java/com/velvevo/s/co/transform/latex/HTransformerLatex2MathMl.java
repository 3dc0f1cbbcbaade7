/*
 * Converts a LaTeX formula into a MathML DOM and serializes it as XML to a File, OutputStream or
 * Writer. The formula is taken from the content parameter when present; otherwise it is read from
 * the source with the source encoding. Optional font color and font family parameters configure
 * the converter before conversion. The XML output format comes from HTransformerXml, built from
 * the same parameters. MIME type and file extension have fixed defaults that parameters can
 * override.
 */
package com.velvevo.s.co.transform.latex;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xml.HTransformerXml;
import com.velvevo.src.ISrcNode;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.util.TransformUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTransformerLatex2MathMl extends HTransformer {

  public static final String PARAM_CONTENT       = "content";
  public static final String PARAM_FONTCOLOR       = "fontColor";
  public static final String PARAM_FONTFAMILY       = "fontFamily";
  
  public static final String PARAM_SRCENCODING      = "srcEncoding";
  public static final String PARAM_ENCODING      = "encoding";
  public static final String PARAM_INDENT        = "indent";
  public static final String PARAM_OMIT_XML_DECLARATION = "omitXmlDeclaration";
  public static final String PARAM_OMIT_DOCTYPE    = "omitDoctype";
  public static final String PARAM_DOCTYPE_SYSTEM   = "doctypeSystem";
  public static final String PARAM_DOCTYPE_PUBLIC   = "doctypePublic";

  public static final String PARAM_FILE_EXTENSION   = "fileExt";
  public static final String PARAM_MIME_TYPE        = "mimeType";

  public static final String VALUE_YES        = "yes";

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // These three result types match the three branches in hTransform, where any result that is
    // neither an OutputStream nor a File is cast to Writer.
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }
  
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }
  
  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    String vSrcLatex = pParams.hGetValueParam(PARAM_CONTENT);
    // Only null falls back to reading pSrc, so an empty content parameter yields an empty formula
    // and the source is ignored.
    if (vSrcLatex == null) vSrcLatex = TransformUtils.getStringFromSrc(pSrc, xGetSrcEncoding(pParams));
    OutputStream vResultStream = null;
    try {
      XMLSerializer vSer = null;
      if (pRes instanceof OutputStream) vSer = new XMLSerializer((OutputStream) pRes, HTransformerXml.xCreateOuputFormat(pParams));
      else if (pRes instanceof File) {
        // A File result is opened here, so this method owns the stream and closes it in finally;
        // OutputStream and Writer results are left open for the caller.
        vResultStream = new BufferedOutputStream(new FileOutputStream((File) pRes));
        vSer = new XMLSerializer(vResultStream, HTransformerXml.xCreateOuputFormat(pParams));
      }
      else {
        vSer = new XMLSerializer((Writer) pRes, HTransformerXml.xCreateOuputFormat(pParams));
      }
      // The new empty document owns the nodes that transformAsDom creates; the returned element is
      // appended as the document's single root before serializing.
      Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Latex2MathML vTransf = new Latex2MathML();
      String vFontColor = pParams.hGetValueParam(HTransformerLatex2MathMl.PARAM_FONTCOLOR);
      // Empty strings count as absent, which leaves the converter's own defaults in place.
      if (vFontColor != null && vFontColor.length() > 0) vTransf.setColor(vFontColor);
      String vFontFamily = pParams.hGetValueParam(HTransformerLatex2MathMl.PARAM_FONTFAMILY);
      if (vFontFamily != null && vFontFamily.length() > 0) vTransf.setFontFamily(vFontFamily);
      Element vElt = vTransf.transformAsDom(vSrcLatex, vDoc);
      vDoc.appendChild(vElt);
      vSer.autoDeclareNamespaces(true);
      vSer.serialize(vDoc);
    } catch (Exception e) {
      // Failures during serializer setup, conversion or serialization are rethrown with the
      // formula appended, so the log shows which input failed.
      throw (Exception) LogMgr.addMessage(e, "Echec \u00e0 la transformation d'une formule Latex en MathML : "+vSrcLatex);
    }finally {
      // Close errors are swallowed so they cannot replace an exception already thrown from the try
      // block.
      if(vResultStream != null) try {vResultStream.close();} catch(Exception e) {}
    }
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    // Only null gives the default, so an empty mimeType parameter is returned as an empty string.
    if (vMime != null) return vMime;
    return "text/mathml+xml";
  }
  
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if (vExt != null) return vExt;
    return ".xml";
  }
  
  protected String  xGetSrcEncoding(HTransformParams pParams) throws Exception {
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    // Used to decode pSrc; an absent or empty parameter gives UTF-8.
    if (vSrcEnc != null && vSrcEnc.length() > 0) return vSrcEnc;
    return "UTF-8";
  }
  
}
