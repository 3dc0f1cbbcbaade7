/*
 * Builds an absolute XPath for a node. xAppendPath first recurses up to the document root, then
 * appends one step per ancestor on the way back down, each with a 1-based position among like
 * siblings.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;

/**
 * Chemin XPath absolu d'un noeud dans son document (ex. '/a[1]/b[2]/@c').
 * <UL><LI>Param 1 : noeud (à défaut le noeud courant)</UL>
 */
public class ZXPathDomNode2XPath extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathDomNode2XPath() { super(0, 1); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Node vNode = wGetAsNode(pCtx, xArg(pCtx, 0));
    // No node gives the empty string.
    if (vNode == null) return XString.EMPTYSTRING;
    StringBuilder vBuf = new StringBuilder();
    xAppendPath(vNode, vBuf);
    // An empty path means the document node itself, written '/'.
    return new XString(vBuf.length() == 0 ? "/" : vBuf.toString());
  }

  protected static void xAppendPath(Node pNode, StringBuilder pBuf) {
    switch (pNode.getNodeType()) {
      case Node.DOCUMENT_NODE:
        return;
      // DOM attributes have no parent node, so the path goes through the owner element; an
      // attribute with no owner gives just '/@name'.
      case Node.ATTRIBUTE_NODE: {
        Node vOwner = ((org.w3c.dom.Attr) pNode).getOwnerElement();
        if (vOwner != null) xAppendPath(vOwner, pBuf);
        pBuf.append("/@").append(pNode.getNodeName());
        return;
      }
    }
    Node vParent = pNode.getParentNode();
    if (vParent != null) xAppendPath(vParent, pBuf);
    int vPos = 1;
    for (Node vPrev = pNode.getPreviousSibling(); vPrev != null; vPrev = vPrev.getPreviousSibling()) {
      // Counts earlier siblings of the same node type, and for elements only those with the same
      // name: in <r><b/><a/><b/></r> the last b is /r[1]/b[2].
      if (vPrev.getNodeType() == pNode.getNodeType() && (pNode.getNodeType() != Node.ELEMENT_NODE || vPrev.getNodeName().equals(pNode.getNodeName()))) vPos++;
    }
    // Any other node type appends no step of its own.
    switch (pNode.getNodeType()) {
      case Node.ELEMENT_NODE:
        pBuf.append('/').append(pNode.getNodeName()).append('[').append(vPos).append(']');
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        pBuf.append("/text()[").append(vPos).append(']');
        break;
      case Node.COMMENT_NODE:
        pBuf.append("/comment()[").append(vPos).append(']');
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        pBuf.append("/processing-instruction()[").append(vPos).append(']');
        break;
    }
  }
}
