/*
 * Static helpers that walk a DOM node's direct child list to find the first child element, or a
 * following sibling element, by node name or by namespace URI plus local name. They can also
 * create a missing child and compute a node's position or its chain of positions. Searches go in
 * document order, skip non-element nodes, and return null when nothing matches.
 */
package eu.velvevo.commons.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomHelper {

  /**
   * Matches getNodeName, which includes any prefix, so an element "a:item" does not match "item".
   */
  public final static Element getFirstElementChild(Element pParent, String pName) {
    Element vResult = null;
    Node vNode = pParent.getFirstChild();
    while (vNode != null) {
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pName.equals(vNode.getNodeName())) {
        vResult = (Element) vNode;
        // Clearing vNode ends the loop at the first match.
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

  public final static Element getFirstElementChild(Element pParent, String pNamespace, String pLocalName) {
    Element vResult = null;
    Node vNode = pParent.getFirstChild();
    while (vNode != null) {
      // pNamespace must not be null; elements built without namespace support have a null
      // namespace URI and never match here.
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pNamespace.equals(vNode.getNamespaceURI()) && pLocalName.equals(vNode.getLocalName())) {
        vResult = (Element) vNode;
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

  public final static Element getFirstElementChildOrCreate(Element pParent, String pName) {
    Element vResult = getFirstElementChild(pParent, pName);
    if (vResult == null) {
      // The element is created without a namespace and appended as the last child.
      vResult = pParent.getOwnerDocument().createElement(pName);
      pParent.appendChild(vResult);
    }
    return vResult;
  }

  public final static Element getFirstElementChildOrCreate(Element pParent, String pNamespace, String pLocalName, String pQualifiedName) {
    Element vResult = getFirstElementChild(pParent, pNamespace, pLocalName);
    if (vResult == null) {
      // The lookup uses pLocalName, but creation uses pQualifiedName, so the local part of
      // pQualifiedName must equal pLocalName or every call appends another element.
      vResult = pParent.getOwnerDocument().createElementNS(pNamespace, pQualifiedName);
      pParent.appendChild(vResult);
    }
    return vResult;
  }

  /**
   * The search starts after pSibling, so passing each result back in walks every matching sibling
   * in turn.
   */
  public final static Element getNextElementSibling(Element pSibling, String pName) {
    Element vResult = null;
    Node vNode = pSibling.getNextSibling();
    while (vNode != null) {
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pName.equals(vNode.getNodeName())) {
        vResult = (Element) vNode;
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

  public final static Element getNextElementSibling(Element pSibling, String pNamespace, String pLocalName) {
    Element vResult = null;
    Node vNode = pSibling.getNextSibling();
    while (vNode != null) {
      if (vNode.getNodeType() == Node.ELEMENT_NODE && pNamespace.equals(vNode.getNamespaceURI()) && pLocalName.equals(vNode.getLocalName())) {
        vResult = (Element) vNode;
        vNode = null;
      } else {
        vNode = vNode.getNextSibling();
      }
    }
    return vResult;
  }

  /**
   * Every earlier sibling is counted, including text and comment nodes, so the result is the index
   * in the parent's full child list; a first child gives 0.
   */
  public final static int getOffsetInParent(Node pNode) {
    int vOffset = 0;
    Node vPrev = pNode.getPreviousSibling();
    while (vPrev != null) {
      vOffset++;
      vPrev = vPrev.getPreviousSibling();
    }
    return vOffset;
  }
  
  /**
   * This recurses up through element ancestors and emits one "/offset" per level. For example, a
   * node that is the third child of the document's first child yields "/0/2". pNode's parent must
   * not be null.
   */
  public final static StringBuilder appendIndexPathNode(StringBuilder pSb, Node pNode) {
    if(pNode == null) return pSb;
    if(pNode.getParentNode().getNodeType() == Node.ELEMENT_NODE) {   
      appendIndexPathNode(pSb, pNode.getParentNode());
      pSb.append('/');
    } else {
      pSb.append('/');
    }
    // offset
    int vOffset = 0;
    Node vN = pNode.getPreviousSibling();
    while(vN != null) {
      vOffset++;
      vN = vN.getPreviousSibling();
    }
    pSb.append(vOffset);
    return pSb;
  }
}
