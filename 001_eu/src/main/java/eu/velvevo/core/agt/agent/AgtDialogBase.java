package eu.velvevo.core.agt.agent;

import com.velvevo.m.co.classecomp.IAgtTypeDef;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.AgtPathFactory;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base des dialogues d'agents (pendant de SvcDialogBase pour les agents) : action, paramètre,
 * contexte, hiérarchie, pile d'exécution et enchaînement des dialogues. Créé par
 * AgentBase.newDialog() (constructeur sans argument puis setAgent()).
 */
public class AgtDialogBase implements IAgtDialog {

  public static final String CDACTION_GoTo = SvcDialogBase.CDACTION_GoTo;

  protected IAgent fAgent = null;

  protected IContext fContext = null;

  protected String fCdAction = null;

  protected String fParam = null;

  protected List<IAgent> fHierarchy = null;

  protected ArrayList<Object> fExecStack = null;

  public void setAgent(IAgent pAgent) {
    fAgent = pAgent;
  }

  @Override
  public IAgent getAgent() {
    return fAgent;
  }

  @Override
  public IContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(IContext pContext) {
    fContext = pContext;
  }

  @Override
  public ICtxAdapterAgtProvider getContextAgtProvider() {
    return fContext != null ? fContext.getAdapted(ICtxAdapterAgtProvider.class) : null;
  }

  @Override
  public List<IAgent> getHierarchy() {
    return fHierarchy != null ? fHierarchy : Collections.<IAgent>emptyList();
  }

  @Override
  public void setHierarchy(List<IAgent> pHierarchy) {
    fHierarchy = pHierarchy;
  }

  @Override
  public String getCdAction() {
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    fCdAction = (pCdAction != null && pCdAction.length() > 0) ? pCdAction : null;
  }

  @Override
  public String getParam() {
    return fParam;
  }

  @Override
  public void setParam(String pParam) {
    fParam = pParam;
  }

  @Override
  public IWUnivers getUniverse() {
    return fAgent != null && fAgent.getAgtType() instanceof AgtTypeBase ? ((AgtTypeBase) fAgent.getAgtType()).getUniverse() : null;
  }

  /**
   * Aucune action par défaut.
   */
  protected String getDefaultCdAction() {
    return null;
  }

  @Override
  public void initFromQueryString(String pQueryString) throws Exception {
    SvcDialogBase.xInitDialogFromQueryString(this, pQueryString);
  }

  @Override
  public IDialog executeDialog() throws Exception {
    IDialog vResult = xExecuteDialog();
    if (vResult != this && vResult != null) vResult = vResult.executeDialog();
    return vResult;
  }

  /**
   * Seule l'action "GoTo" (vers le dialogue d'url getParam()) est traitée ici.
   */
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_GoTo.equals(getCdAction())) return goToDialog(getParam());
    return this;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return null;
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
    int vPos = pUrl.indexOf('?');
    if (vPos >= 0) {
      vQueryString = pUrl.substring(vPos + 1);
      vPath = pUrl.substring(0, vPos);
    }
    String vFirst = vPath.startsWith("/") ? vPath.substring(1) : vPath;
    int vIdx = vFirst.indexOf('/');
    if (vIdx > 0) {
      vFirst = vFirst.substring(0, vIdx);
      if ("u".equals(vFirst) || (getUniverse() != null && getUniverse().getContextualServiceProvider(vFirst) != null)) return SvcDialogBase.goToSvcDialog(this, pUrl);
    }
    List<IAgent> vHier = new ArrayList<IAgent>();
    IAgent vAgent = AgtPathFactory.getPath(vPath).findAgtHier(getContext(), fAgent, getHierarchy(), vHier);
    if (vAgent == null) return null;
    IAgtDialog vDialog = vAgent.newDialog();
    vDialog.setContext(getContext());
    vDialog.setHierarchy(vHier);
    if (vQueryString != null) vDialog.initFromQueryString(vQueryString);
    return vDialog;
  }

  @Override
  public void execStackPush(Object pObject) {
    if (fExecStack == null) fExecStack = new ArrayList<Object>();
    fExecStack.add(pObject);
  }

  @Override
  public Object execStackPop() {
    return fExecStack.remove(fExecStack.size() - 1);
  }

  @Override
  public String toString() {
    return "Dialog of agent=[" + (fAgent != null ? fAgent.getAgtUri() : null) + "]; Class=" + getClass().getName();
  }
}
