package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Champs d'un noeud source (comme srcFields()) en XON : un document dont la racine est l'objet &lt;o&gt;.
 * <UL><LI>Param 1 : clés des champs<LI>Param 2 : noeud source ou chemin (à défaut la source courante)</UL>
 */
public class ZXPathSrcFieldsXon extends ZXPathSrcFields {

  private static final long serialVersionUID = 1L;

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDatasCollector vFields = xFillFields(pCtx);
    // A missing source node gives the null object, not an empty document.
    if (vFields == null) return XOBJECT_NULL;
    StringBuilder vBuf = new StringBuilder();
    // The same field writer produces XON text. That text is parsed back, so the function returns a
    // node set over a document instead of a string.
    xWriteFields(vFields, new XonSerializer(vBuf));
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // The factory is namespace aware, like the one in parseXml.
    vFactory.setNamespaceAware(true);
    return new XNodeSet(vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(vBuf.toString()))));
  }
}
