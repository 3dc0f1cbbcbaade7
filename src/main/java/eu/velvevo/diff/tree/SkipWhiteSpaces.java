package eu.velvevo.diff.tree;

import com.velvevo.xsldom.xml.utils.XMLCharacterRecognizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SkipWhiteSpaces implements DiffTreeFactory.IFilterDomNode {

  /**
   * The filter holds no state, so one instance serves every build.
   */
  public static final DiffTreeFactory.IFilterDomNode SINGLETON = new SkipWhiteSpaces();

  @Override
  public String filterNode(Node pNode) {
    // Only text nodes can be rejected; every other type is kept as is.
    if(pNode.getNodeType() != Node.TEXT_NODE) {
      // Si ce n'est pas un text, on accepte d'emblée.
      return DiffTreeFactory.IFilterDomNode.ACCEPT;
    }
    String vText = pNode.getNodeValue();
    if(XMLCharacterRecognizer.isWhiteSpace(vText) && !isSpacePreserve(pNode)) {
      // Node text ne contenant que des whitespaces.
      return DiffTreeFactory.IFilterDomNode.REJECT;
    }
    return DiffTreeFactory.IFilterDomNode.ACCEPT;
  }

  protected boolean isSpacePreserve(Node pNode) {
    Node vParent = pNode.getParentNode();
    // The walk stops at the document node, where xml:space cannot be declared.
    while (vParent != null && vParent.getNodeType() == Node.ELEMENT_NODE) {
      String vSpaceHint = ((Element) vParent).getAttribute("xml:space");
      // getAttribute retourne une chaîne vide si l'attribut est absent : on remonte alors aux ancêtres.
      if(vSpaceHint != null && !vSpaceHint.isEmpty()) {
        // The nearest declaring ancestor wins. A closer "default" overrides a farther "preserve",
        // and any value other than "preserve" ends the search with false.
        return vSpaceHint.equals("preserve");
      }
      vParent = vParent.getParentNode();
    }
    return false;
  }
}
