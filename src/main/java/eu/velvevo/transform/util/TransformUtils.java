package eu.velvevo.transform.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.commons.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Accès au contenu d'une source de transformation (l'objet pSrc d'un transformer : ISrcNode, ISrcContent, InputStream, File,
 * Reader, String ou Document) sous forme de texte ou de DOM.
 */
public class TransformUtils {

  /**
   * Le contenu de pSrc en texte, décodé avec pEncoding (UTF-8 si null). Une String est retournée telle quelle.
   */
  public static String getStringFromSrc(Object pSrc, String pEncoding) throws Exception {
    if (pSrc instanceof String) return (String) pSrc;
    // A Reader is read to its end but not closed, and pEncoding does not apply to it.
    if (pSrc instanceof Reader) return xRead((Reader) pSrc);
    String vEncoding = pEncoding != null && pEncoding.length() > 0 ? pEncoding : "UTF-8";
    // The stream is closed in finally, including an InputStream passed in as pSrc.
    InputStream vIn = xNewInputStream(pSrc);
    try {
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      byte[] vBuf = new byte[8192];
      int vRead;
      while ((vRead = vIn.read(vBuf)) >= 0)
        vOut.write(vBuf, 0, vRead);
      // An unknown encoding name throws UnsupportedEncodingException, but only after the whole
      // stream has been read.
      return vOut.toString(vEncoding);
    } finally {
      vIn.close();
    }
  }

  /**
   * Le document XML de pSrc (namespaces pris en compte). Pour un ISrcNode, le DOM que le noeud garde en cache.
   */
  public static Document getDomFromSrc(Object pSrc) throws Exception {
    if (pSrc instanceof Document) return (Document) pSrc;
    if (pSrc instanceof ISrcNode) {
      Document vDoc = SrcFeatureCachedObjects.getDom((ISrcNode) pSrc, true);
      if (vDoc == null) throw LogMgr.newException("Source is not an XML file: %s", pSrc);
      return vDoc;
    }
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // A String is parsed as XML text, not as a path or URI.
    if (pSrc instanceof String) return vFactory.newDocumentBuilder().parse(new InputSource(new StringReader((String) pSrc)));
    if (pSrc instanceof Reader) return vFactory.newDocumentBuilder().parse(new InputSource((Reader) pSrc));
    InputStream vIn = xNewInputStream(pSrc);
    try {
      return vFactory.newDocumentBuilder().parse(new InputSource(vIn));
    } finally {
      vIn.close();
    }
  }

  protected static InputStream xNewInputStream(Object pSrc) throws Exception {
    InputStream vIn = null;
    if (pSrc instanceof InputStream) vIn = (InputStream) pSrc;
    else if (pSrc instanceof File) vIn = new FileInputStream((File) pSrc);
    else if (pSrc instanceof ISrcContent) vIn = ((ISrcContent) pSrc).newInputStream(false);
    else throw LogMgr.newException("Source not supported: %s", pSrc);
    // A null stream from ISrcContent is reported as a source without content.
    if (vIn == null) throw LogMgr.newException("Source has no content: %s", pSrc);
    return vIn;
  }

  protected static String xRead(Reader pReader) throws Exception {
    StringWriter vOut = new StringWriter();
    char[] vBuf = new char[8192];
    int vRead;
    while ((vRead = pReader.read(vBuf)) >= 0)
      vOut.write(vBuf, 0, vRead);
    return vOut.toString();
  }
}
