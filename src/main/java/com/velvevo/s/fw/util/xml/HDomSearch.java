/*
 * Searches only the direct children of a DOM element for the first element that matches one of
 * three tests: a tag name, a namespace with a local name, or a tag name with an attribute value.
 * The OrCreate variants append a new child through the parent's owner document when no match is
 * found. Each loop starts at getFirstChild, follows getNextSibling, and ends by setting the cursor
 * to null once a match is stored.
 */
package com.velvevo.s.fw.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fournit un collections de méthodes permettant des recherches simple dans un DOM
 *  
 */
public class HDomSearch {

  /**
   * Recherche le premier fils possédant le nom
   */
  public static final Element hFindFirst(Element pParent, String pName) {
    Element vResult = null;
    Node vNode = null;
    vNode = pParent.getFirstChild();
    while (vNode != null) {
      // For elements, getNodeName returns the qualified name, so a prefixed child "ns:item"
      // matches only pName "ns:item"; a null pName throws.
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pName.equals(vNode.getNodeName())) {
        vResult = (Element) vNode;
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

  /**
   * Recherche le premier fils possédant l'espace de noms et le nom local
   */
  public static final Element hFindFirst(Element pParent, String pNamespace, String pLocalName) {
    Element vResult = null;
    Node vNode = null;
    vNode = pParent.getFirstChild();
    while (vNode != null) {
      // Elements created without a namespace report a null namespace URI and so never match here;
      // a null pNamespace throws.
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pNamespace.equals(vNode.getNamespaceURI()) && pLocalName.equals(vNode.getLocalName())) {
        vResult = (Element) vNode;
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }


  public static final Element hFindFirstOrCreate(Element pParent, String pName) {
    Element vResult = null;
    vResult = hFindFirst(pParent, pName);
    if (vResult == null) {
      // createElement gives a child with no namespace, so the namespaced hFindFirst will not find
      // it afterwards.
      vResult = pParent.getOwnerDocument().createElement(pName);
      pParent.appendChild(vResult);
    }
    return vResult;
  }

  public static final Element hFindFirstOrCreate(Element pParent, String pNamespace, String pLocalName, String pQualifiedName) {
    Element vResult = null;
    vResult = hFindFirst(pParent, pNamespace, pLocalName);
    if (vResult == null) {
      // The search uses pLocalName, so if pQualifiedName's local part differs, the next call
      // creates a duplicate.
      vResult = pParent.getOwnerDocument().createElementNS(pNamespace, pQualifiedName);
      pParent.appendChild(vResult);
    }
    return vResult;
  }

  /**
   * Recherche le premier fils possédant le nom et dont l'attribut a la valeur donnée
   */
  public static final Element hFindFirstWithAttribute(Element pParent, String pNameElement, String pNameAttribute, String pValue) {
    Element vResult = null;
    Node vNode = null;
    vNode = pParent.getFirstChild();
    while (vNode != null) {
      if (vNode.getNodeType() == Node.ELEMENT_NODE) {
        if (pNameElement.equals(vNode.getNodeName())) {
          // pValue is on the left, so a null pValue throws before any comparison.
          if (pValue.equals(((Element) vNode).getAttribute(pNameAttribute))) {
            vResult = (Element) vNode;
            vNode = null;
          } else {
            vNode = vNode.getNextSibling();
          }
        } else {
          vNode = vNode.getNextSibling();
        }
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

}
