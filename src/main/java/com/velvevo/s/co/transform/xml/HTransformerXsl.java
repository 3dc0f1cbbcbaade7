/*
 * Applies an XSL stylesheet, compiled once by wSetProperty("xsl") into Xalan Templates, to a
 * source given as an ISrcContent, File or InputStream, and writes to a File or OutputStream. Each
 * call makes a new Transformer from the shared Templates and passes the whole HTransformParams
 * object as the stylesheet parameter "params". The source is parsed with a pooled SAX reader. The
 * MIME type and file extension are fixed per instance through the string keys of wSetProperty.
 */
package com.velvevo.s.co.transform.xml;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcContent;
import org.apache.xalan.processor.TransformerFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HTransformerXsl extends HTransformer {

  public boolean hIsSrcAllowed(Class pClassSrc, HTransformParams pParams) {
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  public boolean hIsResAllowed(Class pClassRes, HTransformParams pParams) {
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  public void hTransform(Object pSrc, Object pRes, HTransformParams pParams) throws Exception {
    InputStream vInput;
    if (pSrc instanceof InputStream) {
      vInput = (InputStream) pSrc;
    } else if (pSrc instanceof ISrcContent) {
      vInput = ((ISrcContent) pSrc).newInputStream(false);
    } else {
      File vSrc = (File) pSrc;
      // A directory stands for the file of its own name inside it.
      if (vSrc.isDirectory()) {
        vSrc = new File(vSrc, vSrc.getName());
      }
      vInput = new FileInputStream(vSrc);
    }
    OutputStream vResult = null;
    if (pRes instanceof OutputStream) {
      vResult = (OutputStream) pRes;
    } else {
      vResult = new FileOutputStream((File) pRes);
    }
    // Borrowed only after both streams are open, and handed back in finally.
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      // The Templates are shared and a Transformer is made per call. If no stylesheet was set,
      // fXsl is null, and the resulting exception is caught and wrapped below.
      Transformer vTransformer = fXsl.newTransformer();
      // A stylesheet that declares xsl:param name="params" receives the Java object itself.
      vTransformer.setParameter("params", pParams);
      vTransformer.transform(new SAXSource(vXmlReader, new InputSource(vInput)), new StreamResult(vResult));
      // On success, only streams this method opened are closed, including the one from
      // ISrcContent. Streams passed in by the caller stay open.
      if (!(pSrc instanceof InputStream)) {
        vInput.close();
      }
      if (!(pRes instanceof OutputStream)) {
        vResult.close();
      }
    } catch (Exception e) {
      // On failure both streams are closed, the caller's as well. Errors from close are swallowed
      // so the original exception is the one rethrown.
      try {
        if (vInput != null) {
          vInput.close();
        }
      } catch (Exception ee) {
      }
      try {
        if (vResult != null) {
          vResult.close();
        }
      } catch (Exception ee) {
      }
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation XSL.");
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
  }

  public String hGetMimeType(HTransformParams pParams) throws Exception {
    return fMimType;
  }

  public String hGetFileExtension(HTransformParams pParams) throws Exception {
    return fExtension;
  }

  // Template Xsl
  protected String     fMimType   = "text/xml";
  protected String     fExtension = ".xml";
  protected Templates  fXsl       = null;

  // compilation du template XSL
  public void wSetProperty(String pKey, URL pUrl) {
    if (pKey.equals("xsl")) {
      try {
        // If compiling fails, the error is logged and fXsl keeps its previous value, which is null
        // if none was set.
        fXsl = new TransformerFactoryImpl().newTemplates(new StreamSource(pUrl.toExternalForm()));
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec à la compilation d'un template XSL '" + pUrl.toExternalForm() + "'");
      }
    }
  }

  // nouveau paramètre
  public void wSetProperty(String pKey, String pValue) {
    // Any other key is ignored.
    if (pKey.equals("mimeType")) fMimType = pValue;
    else if (pKey.equals("fileExt")) fExtension = pValue;
  }

  ////// TEST

  public static void main(String[] pArgs) {
    // Arguments: stylesheet path, source file, result file.
    try {
      HTransformerXsl vTrsf = new HTransformerXsl();
      vTrsf.wSetProperty("xsl", new File(pArgs[0]).toURI().toURL());
      HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=xsl", "UTF-8");
      vTrsf.hTransform(new File(pArgs[1]), new File(pArgs[2]), vParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
