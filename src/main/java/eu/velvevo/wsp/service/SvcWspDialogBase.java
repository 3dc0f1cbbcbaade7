package eu.velvevo.wsp.service;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;

/**
 * Base des dialogues sur les ateliers qui gardent leur erreur (getError()) au lieu de la lever : l'atelier d'un code
 * (xFindWsp) et le noeud d'une refUri (xExistingNode) y posent l'erreur "... unknown." quand ils manquent, la définition
 * d'un item (xItemDef) "... is not an item.".
 */
public abstract class SvcWspDialogBase extends SvcDialogBase {

  /**
   * Keeps the error set by the x* helpers. A later failure overwrites it, and nothing in this
   * class resets it to null.
   */
  protected ILogMsg fError = null;

  public SvcWspDialogBase(IService pService) {
    super(pService);
  }

  public ILogMsg getError() {
    return fError;
  }

  /** Le repository du service (un SvcWspBase). */
  protected IRepository xGetRepository() {
    // Throws ClassCastException when the service is not a SvcWspBase.
    return ((SvcWspBase) fService).getRepository(this);
  }

  /**
   * @return l'atelier pWspCode du repository du service ; null, l'erreur posée, s'il n'existe pas.
   */
  protected IHWorkspace xFindWsp(String pWspCode) {
    IHWorkspace vWsp = xGetRepository().getWsp(pWspCode, true);
    if (vWsp == null) fError = new LogMsg("Workspace '" + pWspCode + "' unknown.");
    return vWsp;
  }

  /**
   * @return pNode, le noeud trouvé pour pRefUri ; null, l'erreur posée, s'il n'y en a pas ou s'il n'a pas de contenu.
   */
  protected <N extends ISrcNode> N xExistingNode(N pNode, String pRefUri) throws Exception {
    return xExistingNode(pNode, pRefUri, "RefUri");
  }

  /**
   * Comme {@link #xExistingNode(ISrcNode, String)}, l'erreur nommant pRefUri par pLabel ("pLabel 'pRefUri' unknown.").
   */
  protected <N extends ISrcNode> N xExistingNode(N pNode, String pRefUri, String pLabel) throws Exception {
    // A content status of -1 counts as a missing node, the same as null.
    if (pNode == null || pNode.getContentStatus() == -1) {
      fError = new LogMsg(pLabel + " '" + pRefUri + "' unknown.");
      return null;
    }
    return pNode;
  }

  /**
   * @return la définition de l'item pNode (de refUri pRefUri) ; null, l'erreur posée, si pNode n'est pas un item.
   */
  protected IItemDef xItemDef(ISrcNode pNode, String pRefUri) throws Exception {
    // The item definition is the node's ITEMDEF aspect. pNode must not be null here, so
    // xExistingNode runs first.
    IItemDef vItemDef = pNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
    if (vItemDef == null) fError = new LogMsg("'" + pRefUri + "' is not an item.");
    return vItemDef;
  }
}
