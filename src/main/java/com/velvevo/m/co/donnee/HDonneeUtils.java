package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * Passages texte <-> noeud XML pour les données qui n'ont qu'une des deux formes.
 */
public class HDonneeUtils {

  /**
   * Le document XML de ce texte, null pour un texte null.
   */
  public static Document hGetDocumentFromString(String pXml) throws Exception {
    if (pXml == null) return null;
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // The parser is namespace-aware so prefixed elements keep their namespace URIs.
    vFactory.setNamespaceAware(true);
    // Text that is not well-formed XML, including an empty string, throws SAXException.
    return vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(pXml)));
  }

  public static Node hGetNodeFromString(IData pData, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // A null string from the data gives a null node.
    return hGetDocumentFromString(pData.getString(pDialog, pOwner, pArguments));
  }

  public static Node hGetNodeFromString(IComputedData pData) throws Exception {
    // A null string gives a null node.
    return hGetDocumentFromString(pData.getString());
  }

  /**
   * Le texte XML du noeud (sans déclaration XML), null pour un noeud null.
   */
  public static String hGetStringFromNode(Node pNode) throws Exception {
    if (pNode == null) return null;
    StringWriter vWriter = new StringWriter();
    xWriteNode(pNode, vWriter);
    return vWriter.toString();
  }

  public static String hGetStringFromNode(IData pData, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return hGetStringFromNode(pData.getNode(pDialog, pOwner, pArguments));
  }

  public static String hGetStringFromNode(IComputedData pData) throws Exception {
    return hGetStringFromNode(pData.getNode());
  }

  public static void hWriteFromNode(IData pData, IDialog pDialog, Object pOwner, Object pArguments, Writer pWriter) throws Exception {
    Node vNode = pData.getNode(pDialog, pOwner, pArguments);
    // A null node writes nothing.
    if (vNode != null) xWriteNode(vNode, pWriter);
  }

  public static void hWriteFromNode(IComputedData pData, Writer pWriter) throws Exception {
    Node vNode = pData.getNode();
    // A null node writes nothing.
    if (vNode != null) xWriteNode(vNode, pWriter);
  }

  protected static void xWriteNode(Node pNode, Writer pWriter) throws Exception {
    // A fresh identity transformer is made on each call, so nothing is shared between threads.
    Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
    // Without this, the text would start with an XML declaration and could not be placed inside
    // other XML.
    vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    vTransformer.transform(new DOMSource(pNode), new StreamResult(pWriter));
  }
  /**
   * Un document vide (pour recevoir un résultat DOM).
   */
  public static Document hCreateDoc() throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    return vFactory.newDocumentBuilder().newDocument();
  }

  /**
   * Les noeuds d'un résultat XPath selon le type mime de la donnée : pour un mime XML (ou aucun),
   * leurs copies dans un nouveau document (un seul élément en devient l'élément racine, sinon un
   * fragment du document) ; pour un autre mime, un noeud texte de leurs valeurs mises bout à bout.
   */
  public static Node hGetNodeFromNodeIterator(NodeIterator pNodes, String pMime) throws Exception {
    Document vDoc = hCreateDoc();
    // Any mime containing "xml" counts as XML, for example "text/xml" or "application/xhtml+xml".
    // A null mime counts as XML too.
    boolean vXml = pMime == null || pMime.indexOf("xml") >= 0;
    DocumentFragment vFrag = vDoc.createDocumentFragment();
    StringBuilder vText = new StringBuilder();
    for (Node vNode = pNodes.nextNode(); vNode != null; vNode = pNodes.nextNode()) {
      // A document node cannot be imported, so its root element is imported instead. The deep
      // import copies the whole subtree.
      if (vXml) vFrag.appendChild(vDoc.importNode(vNode.getNodeType() == Node.DOCUMENT_NODE ? ((Document) vNode).getDocumentElement() : vNode, true));
      else vText.append(vNode.getTextContent());
    }
    // The texts are joined with no separator, so nodes holding "a" and "b" give "ab".
    if (!vXml) return vDoc.createTextNode(vText.toString());
    // A document can hold only one element. A single element becomes the root; one text node,
    // several nodes or none stay in the fragment.
    if (vFrag.getChildNodes().getLength() == 1 && vFrag.getFirstChild().getNodeType() == Node.ELEMENT_NODE) {
      // appendChild moves the element out of the fragment into the document.
      vDoc.appendChild(vFrag.getFirstChild());
      return vDoc;
    }
    return vFrag;
  }

}
