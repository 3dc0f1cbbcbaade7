package eu.velvevo.core.agt.agent;

import com.velvevo.m.co.classecomp.IAgtTypeDef;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.AgtPathFactory;
import eu.velvevo.core.dialog.DialogBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base des dialogues d'agents (pendant de SvcDialogBase pour les agents) : l'agent, sa hiérarchie et
 * l'url des dialogues (goToDialog) ; action, paramètre, contexte, pile d'exécution et enchaînement
 * dans DialogBase. Créé par AgentBase.newDialog() (constructeur sans argument puis setAgent()).
 */
public class AgtDialogBase extends DialogBase implements IAgtDialog {

  protected IAgent fAgent = null;

  protected List<IAgent> fHierarchy = null;

  public void setAgent(IAgent pAgent) {
    fAgent = pAgent;
  }

  @Override
  public IAgent getAgent() {
    return fAgent;
  }

  @Override
  public ICtxAdapterAgtProvider getContextAgtProvider() {
    // Null when no context is set yet.
    return fContext != null ? fContext.getAdapted(ICtxAdapterAgtProvider.class) : null;
  }

  @Override
  public List<IAgent> getHierarchy() {
    // This never returns null. The empty list cannot be modified, so callers that add to it must
    // copy it first.
    return fHierarchy != null ? fHierarchy : Collections.<IAgent>emptyList();
  }

  @Override
  public void setHierarchy(List<IAgent> pHierarchy) {
    fHierarchy = pHierarchy;
  }

  @Override
  public IWUnivers getUniverse() {
    // Only agents whose type is an AgtTypeBase have a universe; otherwise this returns null.
    return fAgent != null && fAgent.getAgtType() instanceof AgtTypeBase ? ((AgtTypeBase) fAgent.getAgtType()).getUniverse() : null;
  }

  /**
   * Aucune action par défaut.
   */
  @Override
  protected String getDefaultCdAction() {
    return null;
  }

  @Override
  public void initFromQueryString(String pQueryString) throws Exception {
    SvcDialogBase.xInitDialogFromQueryString(this, pQueryString);
  }

  /**
   * La page résultat déclarée par la classe de composant de l'univers pour l'action courante
   * (balise pageresultat code="action" coderesultat="émetteur"), sinon null.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    if (fAgent != null && fAgent.getAgtType() instanceof AgtTypeBase) {
      Object vDef = ((AgtTypeBase) fAgent.getAgtType()).getAgtTypeDef();
      if (vDef instanceof IAgtTypeDef) return ((IAgtTypeDef) vDef).hGetPageResultat(getCdAction());
    }
    return null;
  }

  /**
   * Une url "u/codeService[?qs]" ou "ancre/idContexte/codeService[?qs]" désigne le dialogue d'un
   * service (cf. SvcDialogBase) ; toute autre url est un chemin d'agent (cf. AgtPathFactory) depuis
   * l'agent de ce dialogue, suivi d'une éventuelle queryString. Rend null si aucun agent n'est trouvé.
   */
  @Override
  public IDialog goToDialog(String pUrl) throws Exception {
    String vPath = pUrl;
    String vQueryString = null;
    // The query string is split off at the first '?'.
    int vPos = pUrl.indexOf('?');
    if (vPos >= 0) {
      vQueryString = pUrl.substring(vPos + 1);
      vPath = pUrl.substring(0, vPos);
    }
    // Example: "/u/svc?x=1" has the first segment "u" and goes to the service dialog with the
    // whole URL, query string included. "u" alone, with no slash after it, is treated as an agent
    // path.
    String vFirst = vPath.startsWith("/") ? vPath.substring(1) : vPath;
    int vIdx = vFirst.indexOf('/');
    if (vIdx > 0) {
      vFirst = vFirst.substring(0, vIdx);
      if ("u".equals(vFirst) || (getUniverse() != null && getUniverse().getContextualServiceProvider(vFirst) != null)) return SvcDialogBase.goToSvcDialog(this, pUrl);
    }
    List<IAgent> vHier = new ArrayList<IAgent>();
    // Resolution starts from this dialog's agent and hierarchy and fills vHier with the agents
    // passed through.
    IAgent vAgent = AgtPathFactory.getPath(vPath).findAgtHier(getContext(), fAgent, getHierarchy(), vHier);
    if (vAgent == null) return null;
    IAgtDialog vDialog = vAgent.newDialog();
    // The new dialog shares this context. The query string is applied last, once context and
    // hierarchy are in place.
    vDialog.setContext(getContext());
    vDialog.setHierarchy(vHier);
    if (vQueryString != null) vDialog.initFromQueryString(vQueryString);
    return vDialog;
  }

  @Override
  public String toString() {
    return "Dialog of agent=[" + (fAgent != null ? fAgent.getAgtUri() : null) + "]; Class=" + getClass().getName();
  }
}
