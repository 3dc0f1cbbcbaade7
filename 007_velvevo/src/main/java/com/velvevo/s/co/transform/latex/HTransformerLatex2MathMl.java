/*
 * Converts a LaTeX formula into a MathML XML document. hTransform takes the formula from the
 * content parameter or, when that is absent, reads it from the source and decodes bytes with
 * xGetSrcEncoding. It then has Latex2MathML build the MathML element, with an optional font colour
 * and family, makes it the root of a new DOM document, and writes that with an XMLSerializer whose
 * output format comes from HTransformerXml.xCreateOuputFormat. The other methods report the
 * accepted source and result types, and a MIME type and file extension that parameters can
 * override.
 */
package com.velvevo.s.co.transform.latex;

import com.velvevo.ext.latex.Latex2MathML;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xml.HTransformerXml;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTransformerLatex2MathMl extends HTransformer {

  /**
   * Parameter names; of these, this class itself reads content, fontColor, fontFamily,
   * srcEncoding, fileExt and mimeType.
   */
  public static final String PARAM_CONTENT = "content";
  public static final String PARAM_FONTCOLOR = "fontColor";
  public static final String PARAM_FONTFAMILY = "fontFamily";
  public static final String PARAM_SRCENCODING = "srcEncoding";
  public static final String PARAM_ENCODING = "encoding";
  public static final String PARAM_INDENT = "indent";
  public static final String PARAM_OMIT_XML_DECLARATION = "omitXmlDeclaration";
  public static final String PARAM_OMIT_DOCTYPE = "omitDoctype";
  public static final String PARAM_DOCTYPE_SYSTEM = "doctypeSystem";
  public static final String PARAM_DOCTYPE_PUBLIC = "doctypePublic";
  public static final String PARAM_FILE_EXTENSION = "fileExt";
  public static final String PARAM_MIME_TYPE = "mimeType";
  public static final String VALUE_YES = "yes";

  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // A content parameter wins over pSrc, which is then not read at all.
    String vSrcLatex = pParams.hGetValueParam(PARAM_CONTENT);
    if (vSrcLatex==null ) {
      if(pSrc instanceof InputStream) {
        vSrcLatex = HStream.hGetString(new InputStreamReader((InputStream)pSrc, xGetSrcEncoding(pParams)));
      } else if(pSrc instanceof ISrcNode){
        final ISrcNode vSrc = (ISrcNode) pSrc;
        // A status of -1 or below, or a null stream below, ends the call with nothing written to
        // pRes; status 2 reads the content found by path under the node's own name instead of the
        // node's own stream.
        final int vStatus = vSrc.getContentStatus();
        if (vStatus <= -1)
          return;
        InputStream vInput;
        if (vStatus == 2)
          vInput = SrcFeaturePaths.findContentByPath(vSrc, vSrc.getSrcName(), false).newInputStream(false);
        else
          vInput = vSrc.newInputStream(false);
        if (vInput == null)
          return;
        try {
          vSrcLatex = HStream.hGetString(new InputStreamReader(vInput, xGetSrcEncoding(pParams)));
        } finally {
          vInput.close();
        }
      } else if (pSrc instanceof File){
        File vSrc = (File) pSrc;
        // A directory stands for the same-named file inside it, so folder f.tex is read as
        // f.tex/f.tex.
        if (vSrc.isDirectory())
          vSrc = new File(vSrc, vSrc.getName());
        InputStream vInput = new BufferedInputStream(new FileInputStream(vSrc));
        try {
          vSrcLatex = HStream.hGetString(new InputStreamReader(vInput, xGetSrcEncoding(pParams)));
        } finally {
          vInput.close();
        }
      } else if (pSrc instanceof Reader){
        vSrcLatex = HStream.hGetString((Reader) pSrc);
      } else {
        // Any other object is taken through toString, so a String source is the LaTeX text itself;
        // a Reader is read as characters, so srcEncoding does not apply to it.
        vSrcLatex = pSrc.toString();
      }
    }
    // Only a stream this method opens for a File result is kept here and closed in finally; a
    // caller's OutputStream or Writer is left open.
    OutputStream vResultStream = null;
    try {
      XMLSerializer vSer = null;
      if(pRes instanceof OutputStream)
        vSer = new XMLSerializer((OutputStream)pRes,HTransformerXml.xCreateOuputFormat(pParams));
      else if (pRes instanceof File){
        vResultStream = new BufferedOutputStream(new FileOutputStream((File)pRes));
        vSer = new XMLSerializer(vResultStream, HTransformerXml.xCreateOuputFormat(pParams));
      }else
        vSer = new XMLSerializer((Writer)pRes,HTransformerXml.xCreateOuputFormat(pParams));
      Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Latex2MathML vTransf = new Latex2MathML();
      String vFontColor = pParams.hGetValueParam(PARAM_FONTCOLOR);
      if(vFontColor!=null && vFontColor.length()>0)
        vTransf.setColor(vFontColor);
      String vFontFamily = pParams.hGetValueParam(PARAM_FONTFAMILY);
      if(vFontFamily!=null && vFontFamily.length()>0)
        vTransf.setFontFamily(vFontFamily);
      Element vElt = vTransf.transformAsDom(vSrcLatex, vDoc);
      vDoc.appendChild(vElt);
      vSer.setNamespaces(true);
      vSer.serialize(vDoc);
    } catch (Exception ex) {
      // Only failures from the serializer setup onward get this message with the LaTeX text
      // appended; errors while reading the source happen before the try and pass on unchanged.
      throw (Exception) HLogMgr.hAddMessage(ex, "Echec \u00e0 la transformation d'une formule Latex en MathML : "+vSrcLatex);
    } finally {
      if (vResultStream != null) {
        // A failed close is ignored, so it cannot replace an exception already leaving the try.
        try {
          vResultStream.close();
        } catch (Exception ex) {
        }
      }
    }

  }

  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // hTransform also reads a Reader or any other object, but only node, file and stream sources
    // are reported as allowed.
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }

  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    // A null parameter gives the default; an empty value is returned as is, unlike srcEncoding,
    // where empty falls back to UTF-8.
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    if(vMime != null)
      return vMime;
    return "text/mathml+xml";
  }

  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt =  pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if(vExt != null)
      return vExt;
    return ".xml";
  }

  protected String xGetSrcEncoding(HTransformParams pParams) throws Exception {
    // Null or empty gives UTF-8; the name goes to InputStreamReader, which throws
    // UnsupportedEncodingException for an unknown charset.
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    if(vSrcEnc == null || vSrcEnc.length()<=0)
      vSrcEnc = "UTF-8";
    return vSrcEnc;
  }
}
