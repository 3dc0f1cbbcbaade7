package eu.velvevo.wsp.service;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.repos.IRepository;

/**
 * Base des dialogues sur les ateliers qui gardent leur erreur (getError()) au lieu de la lever : l'atelier d'un code
 * (xFindWsp) et le noeud d'une refUri (xExistingNode) y posent l'erreur "... unknown." quand ils manquent.
 */
public abstract class SvcWspDialogBase extends SvcDialogBase {

  protected ILogMsg fError = null;

  public SvcWspDialogBase(IService pService) {
    super(pService);
  }

  public ILogMsg getError() {
    return fError;
  }

  /** Le repository du service (un SvcWspBase). */
  protected IRepository xGetRepository() {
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
    if (pNode == null || pNode.getContentStatus() == -1) {
      fError = new LogMsg("RefUri '" + pRefUri + "' unknown.");
      return null;
    }
    return pNode;
  }
}
