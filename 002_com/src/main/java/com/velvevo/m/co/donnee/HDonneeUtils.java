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
import org.w3c.dom.Node;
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
    vFactory.setNamespaceAware(true);
    return vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(pXml)));
  }

  public static Node hGetNodeFromString(IData pData, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return hGetDocumentFromString(pData.getString(pDialog, pOwner, pArguments));
  }

  public static Node hGetNodeFromString(IComputedData pData) throws Exception {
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
    if (vNode != null) xWriteNode(vNode, pWriter);
  }

  public static void hWriteFromNode(IComputedData pData, Writer pWriter) throws Exception {
    Node vNode = pData.getNode();
    if (vNode != null) xWriteNode(vNode, pWriter);
  }

  protected static void xWriteNode(Node pNode, Writer pWriter) throws Exception {
    Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
    vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    vTransformer.transform(new DOMSource(pNode), new StreamResult(pWriter));
  }
}
