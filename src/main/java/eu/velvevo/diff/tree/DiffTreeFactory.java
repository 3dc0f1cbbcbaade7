package eu.velvevo.diff.tree;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.impl.DiffNode;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DiffTreeFactory {

  /**
   * Filter results are compared by reference, so an implementation must return ACCEPT or REJECT
   * itself. Any other string is kept and used as the node's value instead of the DOM value.
   */
  static public interface IFilterDomNode {
    /**
     * Using new String keeps these distinct from any interned "Accept" or "Reject" literal, so
     * only these constants pass the reference checks.
     */
    static final public String ACCEPT    = new String("Accept");
    static final public String REJECT    = new String("Reject");

    /**
     * Filtre un noeud de DOM : REJECT ssi doit être ignoré de l'arbre. ACCEPT ssi conservé dans l'arbre, et on continue l'analyse.
     * 
     * @see SkipWhiteSpaces
     */
    public String filterNode(Node pNode);
  }

  static final protected DiffTreeFactory SINGLETON = new DiffTreeFactory();

  static public DiffTreeFactory get() {
    return SINGLETON;
  }

  public IDiffBNode buildBNodeFromDom(Node pDomNode, IFilterDomNode pFilter, IDiffContext pContext) {
    // Root nodes get no parent and offset -1. The context must also implement
    // IDiffContextInternal, or the cast throws ClassCastException.
    return (IDiffBNode) buildFromDom(null, -1, pDomNode, pFilter, (IDiffContext.IDiffContextInternal) pContext, true);
  }

  public IDiffCNode buildCNodeFromDom(Node pDomNode, IFilterDomNode pFilter, IDiffContext pContext) {
    return (IDiffCNode) buildFromDom(null, -1, pDomNode, pFilter, (IDiffContext.IDiffContextInternal) pContext, false);
  }

  /**
   * Construit un {@link IDiffNode} B ou C à partir d'un noeud DOM.
   * 
   * @param pParent La noeud parent, <code>null</code> si root.
   * @param pOffsetInParent L'offset dans le parent.
   * @param pNode Le noeud Dom à convertir.
   * @param pFilter Un filtre pour accepter ou éliminer certains noeuds du parcours dom. Par exemple pour skipWhiteSpaces.
   * @param pContext Le contexte de diff.
   * @param pAsBase <code>true</code> pour un BNOde, <code>false</code> pour un CNode
   * @return Le nouveau noeud, <code>null</code> si rejeté par le filtre.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected IDiffNode buildFromDom(IDiffNode pParent, int pOffsetInParent, Node pNode, IFilterDomNode pFilter, IDiffContext.IDiffContextInternal pContext, boolean pAsBase) {
    // Filtre sur ce noeud.
    String vFilterResult = pFilter != null ? pFilter.filterNode(pNode) : IFilterDomNode.ACCEPT;
    if(vFilterResult == IFilterDomNode.REJECT) {
      // rejet du noeud, on n'ajoute rien, on revient à la méthode appelante.
      return null;
    }
    // Création du nouveau noeud B ou C.
    DiffNode vNewNode = new DiffNode(pParent, pOffsetInParent, pAsBase);
    // Ajout des valeurs par type.
    switch (pNode.getNodeType()) {
    // ********** ELEMENT
      case Node.ELEMENT_NODE: {
        vNewNode.initAsElement((Element) pNode, pFilter);
        break;
      }
      // ********** ATTRIBUTE
      case Node.ATTRIBUTE_NODE: {
        // A replacement string from the filter stands in for the attribute value here. Element and
        // document nodes never use it.
        vNewNode.initAsAttribute((Attr) pNode, vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
        break;
      }
      // ********** TEXT
      case Node.TEXT_NODE: {
        vNewNode.initAsText(vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
        break;
      }
      // ********** PI
      case Node.PROCESSING_INSTRUCTION_NODE: {
        vNewNode.initAsPI(pNode.getNodeName(), vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
        break;
      }
      // ********** COMMENT
      case Node.COMMENT_NODE: {
        vNewNode.initAsComment(vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
        break;
      }
      // ********** DOCUMENT
      case Node.DOCUMENT_NODE: {
        vNewNode.initAsDocument();
        break;
      }
      // Only the listed node types are handled. CDATA sections, entity references and any other
      // type throw, so the input DOM must not contain them.
      case Node.DOCUMENT_FRAGMENT_NODE:
        throw new ScException("DiffTree Fragment not implemented.");
      default:
        throw LogMgr.newException("Unknown node type : " + pNode.getNodeType());
    }

    // Parcours des enfants de manière récursive si c'est un element ou un document.
    if(vNewNode.getType() == IDiffNode.TYPE_ELEMENT || vNewNode.getType() == IDiffNode.TYPE_DOCUMENT) {
      IDiffNode[] vChildren = null;
      int vLenCh = pNode.getChildNodes().getLength();
      if(vLenCh > 0) {
        // Allocation à longueur max = nb de noeuds dans le dom, pour éviter de tout compter avec "filter".
        // La boucle recense les children qui survivent au filtre. Fonctionne sauf si filter.filterNode() bouge les noeuds (compter, déplacer, ...).
        IDiffNode[] vBuff = pAsBase ? new IDiffBNode[vLenCh] : new IDiffCNode[vLenCh];
        int vCountChild = 0;
        for (Node vChNode = pNode.getFirstChild(); vChNode != null; vChNode = vChNode.getNextSibling()) {
          // The offset is the count of children kept so far, not the DOM index. With
          // SkipWhiteSpaces, children [blank, a, blank, b] give a offset 0 and b offset 1.
          IDiffNode vDNode = buildFromDom(vNewNode, vCountChild, vChNode, pFilter, pContext, pAsBase);
          if(vDNode != null) {
            vBuff[vCountChild++] = vDNode;
          }
        }
        if(vCountChild > 0) {
          // Init des children.
          vChildren = vCountChild == vLenCh ? vBuff : Arrays.copyOf(vBuff, vCountChild);
        }
      }
      if(vChildren == null) {
        // Children are never null: leaf nodes share one empty array per tree kind.
        vChildren = pAsBase ? DiffNode.EMPTYARRAY_BNODES : DiffNode.EMPTYARRAY_CNODES;
      }
      vNewNode.setChildren(vChildren);
    }
    return vNewNode;
  }

}
