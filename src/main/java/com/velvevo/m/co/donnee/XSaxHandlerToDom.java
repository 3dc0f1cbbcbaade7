package com.velvevo.m.co.donnee;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Construit un fragment DOM avec le contenu de l'élément en cours de lecture (celui d'une donnée
 * déclarée en XML, qui peut tenir plusieurs éléments) : hSetXmlReader prend la main sur le lecteur,
 * la rend au handler précédent à la fin de cet élément (qu'il reçoit aussi). Le fragment (hGetNode)
 * est rempli au fil de la lecture.
 */
public class XSaxHandlerToDom implements ContentHandler {

  protected XMLReader fXMLReader = null;

  protected ContentHandler fParent = null;

  protected Document fDocument = null;

  /** Fragment du document qui reçoit le contenu de l'élément. */
  protected DocumentFragment fFragment = null;

  /** Noeud courant : le fragment, puis l'élément ouvert. */
  protected Node fCurrentNode = null;

  protected int fDepthTag = 0;

  public XSaxHandlerToDom() throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    fDocument = vFactory.newDocumentBuilder().newDocument();
    fFragment = fDocument.createDocumentFragment();
    fCurrentNode = fFragment;
  }

  public Node hGetNode() {
    return fFragment;
  }

  public void hSetXmlReader(XMLReader pReader) {
    fXMLReader = pReader;
    fParent = pReader.getContentHandler();
    fDepthTag = 0;
    pReader.setContentHandler(this);
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fDepthTag++;
    Element vElem = fDocument.createElementNS(pUri == null || pUri.length() == 0 ? null : pUri, pQName);
    for (int i = 0; i < pAtts.getLength(); i++) {
      String vUri = pAtts.getURI(i);
      vElem.setAttributeNS(vUri == null || vUri.length() == 0 ? null : vUri, pAtts.getQName(i), pAtts.getValue(i));
    }
    fCurrentNode.appendChild(vElem);
    fCurrentNode = vElem;
  }

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fDepthTag > 0) {
      fDepthTag--;
      fCurrentNode = fCurrentNode.getParentNode();
    } else {
      // Fin de l'élément de la donnée : la main revient au handler précédent.
      fXMLReader.setContentHandler(fParent);
      if (fParent != null) fParent.endElement(pUri, pLocalName, pQName);
    }
  }

  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Le texte entre les éléments de premier niveau n'est pas gardé.
    if (fCurrentNode != fFragment) fCurrentNode.appendChild(fDocument.createTextNode(new String(pCh, pStart, pLength)));
  }

  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
  }

  public void processingInstruction(String pTarget, String pData) throws SAXException {
  }

  public void setDocumentLocator(Locator pLocator) {
  }

  public void skippedEntity(String pName) throws SAXException {
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
  }

  public void endPrefixMapping(String pPrefix) throws SAXException {
  }
}
