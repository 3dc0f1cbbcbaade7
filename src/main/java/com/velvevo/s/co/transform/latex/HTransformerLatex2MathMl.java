/*
 * Converts a LaTeX formula into MathML and writes it as XML. hTransform first takes the formula
 * from the "content" parameter. Failing that, it reads the formula from the source object (an
 * input stream, source node, file, reader or any object's toString), using the charset from
 * xGetSrcEncoding. It then builds an empty DOM document and lets Latex2MathML produce the root
 * element, with an optional colour and font family, and writes the document through an
 * XMLSerializer whose format comes from HTransformerXml.xCreateOuputFormat. The other overrides
 * declare the accepted source and result classes and report a MIME type and file extension that
 * parameters can override.
 */
package com.velvevo.s.co.transform.latex;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.xml.HTransformerXml;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import org.apache.xml.serialize.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;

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
   * Names of parameters read from HTransformParams; a non-null "content" value replaces whatever
   * pSrc holds.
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
  /**
   * Read by hGetFileExtension and hGetMimeType to replace their built-in defaults.
   */
  public static final String PARAM_FILE_EXTENSION = "fileExt";
  public static final String PARAM_MIME_TYPE = "mimeType";

  public static final String VALUE_YES = "yes";




  @Override
  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    // On récupère la source :
    String vSrcLatex = pParams.hGetValueParam(PARAM_CONTENT);
    // Only null falls back to pSrc, so an empty "content" parameter is passed on as an empty
    // formula.
    if (vSrcLatex == null) {
      if(pSrc instanceof InputStream) {
        // The stream belongs to the caller and is not closed here, unlike the streams this method
        // opens below.
        vSrcLatex = StreamUtils.buildString(new InputStreamReader((InputStream) pSrc, xGetSrcEncoding(pParams)));
      } else if(pSrc instanceof ISrcNode) {
        ISrcNode vSrc = (ISrcNode) pSrc;
        int vStatus = vSrc.getContentStatus();
        // A status of -1 or lower returns before any output is touched, so a File result is not
        // even created.
        if(vStatus <= -1) {
          return; // Le contenu est vide, il n'y a rien à copier.
        }
        InputStream vInput;
        // With status 2 the content is looked up through SrcFeaturePaths by the node's content
        // name; any other status reads the node's own stream.
        if(vStatus == 2) {
          vInput = SrcFeaturePaths.findContentByPath(vSrc, vSrc.getContentName(), false).newInputStream(false);
        } else {
          vInput = vSrc.newInputStream(false);
        }
        if(vInput == null) {
          return; // Le contenu est vide, il n'y a rien à copier.
        }
        try {
          vSrcLatex = StreamUtils.buildString(new InputStreamReader(vInput, xGetSrcEncoding(pParams)));
        } finally {
          vInput.close();
        }
      } else if(pSrc instanceof File) {
        File vSrc = (File) pSrc;
        // A directory is read through the file of the same name inside it, e.g. directory "eq1"
        // gives "eq1/eq1".
        if (vSrc.isDirectory ()){
          vSrc = new File(vSrc, vSrc.getName());
        }
        InputStream vInput = new BufferedInputStream(new FileInputStream(vSrc));
        try {
          vSrcLatex = StreamUtils.buildString(new InputStreamReader(vInput, xGetSrcEncoding(pParams)));
        } finally {
          vInput.close();
        }
      } else if(pSrc instanceof Reader) {
        // The reader is left open for the caller.
        vSrcLatex = StreamUtils.buildString((Reader) pSrc);
      } else {
        // Any other object, e.g. a String, is taken as the LaTeX text itself.
        vSrcLatex = pSrc.toString();
      }
    }

    // On transforme :
    OutputStream vResultStream = null;
    // vResultStream is set only when this method opens a file, so the finally block closes nothing
    // the caller owns.
    try {
      XMLSerializer vSer = null;
      if(pRes instanceof OutputStream){
        vSer = new XMLSerializer((OutputStream) pRes , HTransformerXml.xCreateOuputFormat(pParams));
      } else if (pRes instanceof File){
        vResultStream = new BufferedOutputStream(new FileOutputStream((File) pRes));
        vSer = new XMLSerializer(vResultStream, HTransformerXml.xCreateOuputFormat(pParams));
      } else {
        // Any other result is cast to Writer; a result of another type throws ClassCastException
        // here, which the catch below rethrows with the formula attached.
        vSer = new XMLSerializer((Writer)pRes , HTransformerXml.xCreateOuputFormat(pParams));
      }

      // A fresh document per call; the element must be created in vDoc to be appended as its root.
      Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

      Latex2MathML vTransf = new Latex2MathML();
      String vFontColor = pParams.hGetValueParam(PARAM_FONTCOLOR);
      // Empty values count as absent, so Latex2MathML keeps its own defaults.
      if(vFontColor != null && vFontColor.length() > 0) {
        vTransf.setColor(vFontColor);
      }
      String vFontFamily = pParams.hGetValueParam(PARAM_FONTFAMILY);
      if(vFontFamily != null && vFontFamily.length() > 0) {
        vTransf.setFontFamily(vFontFamily);
      }
      Element vElt = vTransf.transformAsDom(vSrcLatex, vDoc);
      vDoc.appendChild(vElt);


      // Enables namespace handling so namespace declarations of the produced elements are written
      // out.
      vSer.setNamespaces(true);
      vSer.serialize(vDoc);
    } catch (Exception e) {
      // Failures in conversion or serialization are rethrown through LogMgr with the LaTeX text
      // appended; errors while reading the source happen before this try and escape unwrapped.
      throw LogMgr.addMessage(e, "Echec à la transformation d'une formule Latex en MathML : "+vSrcLatex);
    } finally {
      // Close errors are ignored so they don't replace an exception already thrown or fail a
      // completed transform.
      if (vResultStream != null) {
        try {
          vResultStream.close();
        } catch (Exception e) {
          // on ne fait rien;
        }
      }

    }
  }

  /** {@inheritDoc}
   * @see com.velvevo.s.co.transform.HTransformer#hIsSrcAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    // Declares three source kinds; hTransform also handles Reader and plain objects when called
    // directly.
    return ISrcNode.class.isAssignableFrom(pClassSrc) ||
        File.class.isAssignableFrom(pClassSrc)  ||
        InputStream.class.isAssignableFrom(pClassSrc);


  }

  /** {@inheritDoc}
   * @see com.velvevo.s.co.transform.HTransformer#hIsResAllowed(java.lang.Class, com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    // Matches the three serializer branches in hTransform.
    return File.class.isAssignableFrom(pClassRes) ||
    OutputStream.class.isAssignableFrom(pClassRes) ||
    Writer.class.isAssignableFrom(pClassRes);
  }

  /** {@inheritDoc}
   * @see com.velvevo.s.co.transform.HTransformer#hGetMimeType(com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public String hGetMimeType(HTransformParams pParams) throws Exception {
    String vMime = pParams.hGetValueParam(PARAM_MIME_TYPE);
    // Any non-null value wins, even an empty one.
    if (vMime != null) {
      return vMime;
    }
    return "text/mathml+xml";
  }

  /** {@inheritDoc}
   * @see com.velvevo.s.co.transform.HTransformer#hGetFileExtension(com.velvevo.s.co.transform.HTransformParams)
   */
  @Override
  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    String vExt = pParams.hGetValueParam(PARAM_FILE_EXTENSION);
    if (vExt != null) {
      return vExt;
    }
    return ".xml";

  }

  /**
   * A missing or empty parameter gives UTF-8.
   */
  protected String xGetSrcEncoding(HTransformParams pParams) throws Exception{
    String vSrcEnc = pParams.hGetValueParam(PARAM_SRCENCODING);
    if(vSrcEnc != null && vSrcEnc.length() > 0) {
      return vSrcEnc;
    } else {
      return "UTF-8";
    }
  }
}
