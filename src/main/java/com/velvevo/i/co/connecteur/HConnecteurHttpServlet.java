package com.velvevo.i.co.connecteur;

import com.velvevo.i.co.pages.HPageDialog;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.IHInitParamsServlet;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connecteur http-servlet d'un univers (classe-connecteur du contexte d'exécution) : le dialogue
 * d'un service ou d'un agent reçoit l'utilisateur de la session (contexte interactif), l'action et le
 * paramètre de la requête (champs "cdaction" et "param") et, s'il en a un, son initialiseur
 * IHInitParamsServlet lit le reste de la requête. Le résultat est envoyé par sa page de résultat.
 */
public class HConnecteurHttpServlet implements IWConnecteurHttpServlet {

  public static final String PARAM_CDACTION = "cdaction";

  public static final String PARAM_PARAM = "param";

  public IWSDialog hCreateDialogFromServlet(IWService pService, IWUser pUser, HttpServletRequest pRequest, String pPathInfo) throws Exception {
    IWSDialog vDialog = pService.hNewDialog();
    xInitDialog(vDialog, pUser, pRequest, pPathInfo);
    return vDialog;
  }

  public IWADialog hCreateDialogFromServlet(IWAgent pAgent, IWUser pUser, HttpServletRequest pRequest) throws Exception {
    IWADialog vDialog = pAgent.hNewDialog();
    // Agents have no url suffix, so the initializer receives null as path info.
    xInitDialog(vDialog, pUser, pRequest, null);
    return vDialog;
  }

  public void hForward(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    HPageDialog.hForward(pDialog, pRequest, pResponse);
  }

  /**
   * Sets the context before reading the initializer so that the initializer already finds the
   * user. The initializer runs last, so any action or param it sets replaces the values read from
   * the request.
   */
  protected void xInitDialog(IHDialog pDialog, IWUser pUser, HttpServletRequest pRequest, String pPathInfo) throws Exception {
    HContextInteractif vContext = new HContextInteractif();
    vContext.wSetUser(pUser);
    pDialog.hSetContext(vContext);
    IHInitParamsServlet vInit = (IHInitParamsServlet) pDialog.hGetParamsInitializer(IHInitParamsServlet.class);
    // With no initializer, or one that does not handle the whole request, cdaction and param come
    // from the request. A missing field gives null.
    if (vInit == null || !vInit.hIsInitFromServletTotalManage()) {
      pDialog.hSetCdAction(pRequest.getParameter(PARAM_CDACTION));
      pDialog.hSetParam(pRequest.getParameter(PARAM_PARAM));
    }
    if (vInit != null) vInit.hInitFromServlet(pDialog, pRequest, pPathInfo);
  }
}
