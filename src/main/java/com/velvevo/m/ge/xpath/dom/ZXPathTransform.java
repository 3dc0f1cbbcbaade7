/*
 * Exposes a three-argument XPath function that runs a transformation selected by parameters given
 * as a query string. The first argument names the source kind. For content, the second argument's
 * text is used; for file and url, a stream is opened on the path or address it names. A
 * transformer is looked up from the parsed parameters and a result holder is chosen to suit it.
 * The text written to a StringWriter is returned as an XString, while any failure is logged as a
 * warning and yields null.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

/**
 * Transformation d'un contenu, d'un fichier ou d'une url selon des parametres passes en query string.
 */
public class ZXPathTransform extends ZXPath {

  /**
   * Source kind; only content, file and url are recognised, and the comparison is case-sensitive.
   */
  protected Expression fTypeSrc = null;
  protected Expression fSrc = null;
  protected Expression fParams = null;

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#checkNumberArgs(int) */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if(pArgNum != 3) throw new WrongNumberArgsException("3");
  }

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#setArg(Expression, int) */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if(pArgNum == 0) fTypeSrc = pArg;
    else if(pArgNum == 1) fSrc = pArg;
    else if(pArgNum == 2) fParams = pArg;
    else throw new WrongNumberArgsException("3");
  }

  /** @see com.velvevo.xsldom.xpath.Expression#execute(com.velvevo.xsldom.xpath.XPathContext) */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vTypeSrc = fTypeSrc.execute(pCtx).str();
    XObject vObjSrc = fSrc.execute(pCtx);
    XObject vStrParams = fParams.execute(pCtx);
    // The third argument is parsed as a UTF-8 query string into the parameters that both select
    // and drive the transformer.
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vStrParams.str(), "UTF-8");
    IHTransformer vTransformer = null;
    Object vRes = null;
    Object vSrc = null;
    XObject vXRes = null;
    try {
      // For content, the source stays text: a plain String, or a StringReader when the transformer
      // accepts Reader but not String.
      if(vTypeSrc.equals("content")) {
        //On commence par la solution la plus simple
        vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
        if(vTransformer != null){
          vSrc = vObjSrc.str();
        } else {
          vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
          if(vTransformer != null) {
            if(vTransformer.hIsSrcAllowed(String.class, vParams)) {
              vSrc = vObjSrc.str();
            } else if(vTransformer.hIsSrcAllowed(Reader.class, vParams)) {
              vSrc = new StringReader(vObjSrc.str());
            }
          }
        }
        // Content transformations always write into a StringWriter.
        if(vTransformer != null) vRes = new StringWriter();
      } else {
        // recherche des objets source et resultat 
        if(vTypeSrc.equals("file")) { 
          vSrc = new FileInputStream(vObjSrc.str());
        } else if(vTypeSrc.equals("url")) {
          vSrc = new URL(vObjSrc.str()).openStream();
        }
        // recherche du transformateur OK
        vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams);
        if(vTransformer != null) {
          // A transformer that accepts a Writer gets a StringWriter; any other transformer gets a
          // ByteArrayOutputStream.
          if(vTransformer.hIsResAllowed(Writer.class, vParams)) {
            vRes = new StringWriter(); 
          } else {
            vRes = new ByteArrayOutputStream();
          }
        }
      } 
      //Verification du transformateur
      if(vTransformer == null) {
        // This exception is caught below, so the call logs it and returns null.
        throw new Exception("Impossible de trouver une transformation avec les paramètres :" + vStrParams);
      }
      // La transfo est trouvée
      vTransformer.hTransform(vSrc, vRes, vParams);
      // A byte-stream result is not converted; the exception goes to the catch, so the call
      // returns null.
      if(vRes instanceof ByteArrayOutputStream) {
        //TODO : à gérer
        throw new Exception("Transformation en flux de caractères à gérer.");
      }
      // Only a StringWriter result reaches this line, so the cast holds.
      vXRes = new XString(((StringWriter)vRes).toString());
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec lors d'une transformation.", ILogMsg.LogType.Warning, new Object[0]);
    } finally {
      // Streams opened for file or url, and a StringReader, are closed even when the
      // transformation failed; a String source needs no closing.
      if(vSrc != null) {
        if(vSrc instanceof Reader) ((Reader)vSrc).close();
        else if(vSrc instanceof InputStream) ((InputStream)vSrc).close();
      }
    }
    // Non-null only when the transformation and the conversion to text both succeeded.
    return vXRes;
  }
}
