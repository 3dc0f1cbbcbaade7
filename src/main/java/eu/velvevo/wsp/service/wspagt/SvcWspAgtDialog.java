/*
 * Finds an agent in a workspace from a dialog path and returns that agent's own dialog in place of
 * itself. With the default "Ask" action, it first resolves the workspace from the dialog
 * parameter. Under enhanced security it checks the Ask permission. It then builds a ContextAgt
 * with fresh agent inputs and a provider wrapped around a workspace node's agent-provider aspect.
 * AgtPathFactory then resolves the agent and its hierarchy. The returned dialog receives the
 * context, the hierarchy and the optional query-string parameters. If the workspace or the agent
 * is missing, it returns itself with fError set; other actions go to the base class.
 */
package eu.velvevo.wsp.service.wspagt;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.AgtPathFactory;
import eu.velvevo.core.agt.impl.ContextAgt;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.agt.impl.CtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SvcWspAgtDialog extends SvcDialogBase {

  public static final String CDACTION_ASK = "Ask";

  public static String sSvcWspAgtReader = "SvcWspAgtReader";
  public static String sSvcWspAgtSender = "SvcWspAgtSender";

  /**
   * Code set on the ContextAgt built for the agent.
   */
  protected String fParamContextCode = null;
  /**
   * Path that AgtPathFactory parses to locate the agent; it also appears in the not-found message.
   */
  protected String fParamDialogPath = null;
  /**
   * Query string applied to the agent dialog; null skips that step.
   */
  protected String fParamAgtParams = null;

  protected IHWorkspace fWorkspace = null;
  protected IDialog fDialog = null;
  protected ILogMsg fError = null;

  public SvcWspAgtDialog(SvcWspAgt pService) {
    super(pService);
  }

  public String getParamDialogPath() {
    return fParamDialogPath;
  }

  public String getParamContextCode() {
    return fParamContextCode;
  }

  public String getParamAgtParams() {
    return fParamAgtParams;
  }

  public void setParamDialogPath(String pParamDialogPath) {
    fParamDialogPath = pParamDialogPath;
  }

  public void setParamContextCode(String pParamContextCode) {
    this.fParamContextCode = pParamContextCode;
  }

  public void setParamAgtParams(String pParamAgtParams) {
    this.fParamAgtParams = pParamAgtParams;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcWspAgtReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcWspAgtSender;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ASK;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_ASK.equals(vCdAction)) {
      findWorkspace();
      // findWorkspace catches its own failures and sets fError, so on failure fWorkspace stays
      // unset and this test is what stops execution.
      if (fWorkspace == null) {
        return this;
      }

      if (ScSecurity.isEnhancedSecurity()) {
        // No node is passed here, unlike SvcVersionDialog, which passes the resolved node.
        fWorkspace.checkPermission(SvcWspAgt_Perms.Ask, null);
      }

      // Crée le context
      ContextAgt vContext = new ContextAgt(getContext());
      vContext.setContextCode(fParamContextCode);
      // The context starts with an empty inputs object; query-string parameters are applied later
      // on the agent dialog.
      CtxAdapterAgtInputs vAgtDatas = new CtxAdapterAgtInputs();
      vContext.setAgtDatas(vAgtDatas);
      ICtxAdapterAgtProvider vAgtProvider = new CtxAdapterAgtProvider(fWorkspace.findNodeByUri("").getAspect(IAgtProvider.AGTPROVIDER_ASPECT_TYPE));
      vContext.setAgtProvider(vAgtProvider);

      // Trouve l'agent et son hiérarchie
      IAgtDialog vDialog = null;
      List<IAgent> vHier = new ArrayList<IAgent>();
      // vFromHier is an immutable empty list, so the search starts with no prior hierarchy. vHier
      // is a fresh mutable list that is read after the call for the alias and for the dialog.
      List<IAgent> vFromHier = Collections.emptyList();
      IAgent vAgent = AgtPathFactory.getPath(fParamDialogPath).findAgtHier(vContext, null, vFromHier, vHier);

      if (vAgent == null){
        // The not-found case is recorded directly as a message; there is no exception to log.
        fError = new LogMsg("Aucun agent trouvé pour le path : %s", fParamDialogPath);
        return this;
      }

      // Alias "@;" vers le bag du premier agent de la hiérarchie
      if (vHier.size() > 0) {
        vAgtProvider.putAliasForAgtBag("@;", vHier.get(0).getAgtBag());
      }

      // Renvoi le dialog de l'agent trouvé
      vDialog = vAgent.newDialog();
      // The context and hierarchy are set before the query string, so the parameters are applied
      // to a dialog that already has both.
      vDialog.setContext(vContext);
      vDialog.setHierarchy(vHier);
      if (fParamAgtParams != null) {
        vDialog.initFromQueryString(fParamAgtParams);
      }
      return vDialog;
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * Init le workspace d'après le code passé en paramètre.
   * En cas d'erreur, fError est renseigné.
   */
  protected void findWorkspace() throws Exception {
    try {
      String vWspCode = getParam();
      // The cast holds because the constructor only accepts an SvcWspAgt.
      fWorkspace = ((SvcWspAgt) fService).getRepository(this).getWsp(vWspCode, true);
      if (fWorkspace == null) {
        throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
      }
    } catch (Exception e) {
      // The parameter is read again for the message, so the message names the same code that was
      // looked up.
      LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(e);
    }
  }

}
