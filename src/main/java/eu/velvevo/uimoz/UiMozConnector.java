package eu.velvevo.uimoz;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.context.ICtxAdapterWsp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.HttpRequestConnectorBase;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Classe du chef d'orchestre. Elle a deux vocation, la première de lire les paramètres de la requête la seconde de spécifier
 * les résultats de requête à un IExecFrameHttpServlet.
 * 
 */
public class UiMozConnector extends HttpRequestConnectorBase {

  /**
   * Character budget for the scEvents response header, passed to fillUriEvents.
   */
  public static int sEventsMaxLengthHeader = 6000;

  /**
   * Clé du dialogue à laquelle est associé le service execframe et typiquement le User. Permet de fixer dans le dialogue à la fois le user par
   * défaut et la manière de l'initialiser (quel type de httpServletRequest reader utiliser, IReaderHttpRequest)
   */
  public final static String KEY_DIALOG = "dialog";

  /**
   * Paramètre de l'action à réaliser.
   */
  public final static String PARAM_PARAM = "param";
  /**
   * action à réaliser.
   */
  public final static String PARAM_CDACTION = "cdaction";

  public final static String HTTP_SCCLIENTID = "scClientId"; // REQ, RESP
  public final static String HTTP_SCWSPS = "scWsps"; // REQ
  public final static String HTTP_SCEVENTS = "scEvents"; // RESP

  public final static String OUTOFWATCH = "outOfWatch";
  public final static String OUTOFWATCH_CONNRENEWED = "connRenewed";
  public final static String OUTOFWATCH_WSPRENEWED = "wspRenewed";

  protected ClientMgr fClientMgr = new ClientMgr();

  @Override
  public IAgtDialog createDialogFromServlet(IAgent pAgent, IUser pActeur, HttpServletRequest pReq) throws Exception {
    IAgtDialog vDialog = pAgent.newDialog();
    xInitDialog(pActeur, pReq, vDialog, null);
    return vDialog;
  }

  @Override
  public ISvcDialog createDialogFromServlet(IService pService, IUser pActeur, HttpServletRequest pReq, String pResiduPath) throws Exception {
    ISvcDialog vDialog = pService.newDialog();
    xInitDialog(pActeur, pReq, vDialog, pResiduPath);
    return vDialog;
  }

  /**
   * The client comes from the scClientId header. If it is absent or empty there is no client, with
   * id -1. "?" creates a new client, and a known id reuses its client. An unknown id creates a new
   * client and flags the request with scClientIdRenewed, so sendResponse reports every workspace
   * as renewed.
   */
  protected void xInitDialog(IUser pUser, HttpServletRequest pReq, IDialog pDialog, String pResidualPath) throws Exception {
    // Gestion du contexte
    String vClientIdReq = pReq.getHeader(HTTP_SCCLIENTID);
    int vClientId = -1;
    Client vClient = null;
    if ((vClientIdReq != null) && (vClientIdReq.length() > 0)) {
      if (vClientIdReq.equals("?")) {
        //Demande d'identifiant ...
        vClient = fClientMgr.createNewClient();
        vClientId = vClient.getClientId();
      } else if (vClientIdReq.length() > 0) { // Ce test a priori inutile
        vClient = fClientMgr.getClient(vClientIdReq);
        if (vClient != null) { // C'est OK
          vClientId = vClient.getClientId();
        } else { // On est dans le cas par exemple d'un rechargement de page avec l'id ...
          vClient = fClientMgr.createNewClient();
          vClientId = vClient.getClientId();
          // Pour que la réponse aie un ID à jour ...
          pReq.setAttribute("scClientIdRenewed", Boolean.TRUE);
        }
      }
    }
    ContextWsp vContext = new ContextWsp(vClientId, vClient);
    vContext.setContextUser(pUser);
    vContext.setContextExecFrame(fExecFrame);
    pDialog.setContext(vContext);

    // On lit la clé dans le contexte pour connaitre le type de démarche (type de IReaderHttpRequest) à mettre en oeuvre.
    Object vInitializer = pDialog.getParamsInitializer(fExecFrame);
    IReaderHttpRequest vReaderHttpRequest = null;
    // A String initializer is looked up by code among the registered readers. An
    // IReaderHttpRequest is used directly; any other type fails.
    if (vInitializer != null) {
      if (vInitializer.getClass() == String.class) {
        vReaderHttpRequest = fMapReaders.get(vInitializer);
      } else if (vInitializer instanceof IReaderHttpRequest) {
        vReaderHttpRequest = (IReaderHttpRequest) vInitializer;
      } else {
        throw LogMgr.newException("Params initializer unknown in httpServletRequest : " + vInitializer);
      }
    }
    // Lecture de la cle et des params
    if ((vReaderHttpRequest == null) || !vReaderHttpRequest.isInitFromServletFullyHandled()) {
      pDialog.setCdAction(pReq.getParameter(PARAM_CDACTION));
      pDialog.setParam(pReq.getParameter(PARAM_PARAM));
    }
    // Lecture des autres paramètres d'entrée...
    if (vReaderHttpRequest != null) {
      vReaderHttpRequest.initDialogFromServlet(pDialog, pReq, pResidualPath);
    }
  }

  @Override
  public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    IContext vContext = pDialog.getContext();
    ICtxAdapterWsp vWspContext = vContext.getAdapted(ICtxAdapterWsp.class);

    // Fetched before the try so the error message can name the result.
    Object vPage = pDialog.getDialogResult(fExecFrame);
    try {
      String vNoScResp = pRequest.getParameter("scWspResp");
      // scWspResp=no skips both the client id and the events headers.
      if ((vNoScResp == null) || !vNoScResp.equals("no")) {
        Client vClient = (Client) vWspContext.getClient();
        if (vClient != null) {
          // Sends the universal id, not the numeric id.
          pResponse.setHeader(HTTP_SCCLIENTID, vClient.getClientUniversalId());
          StringBuilder vSb = PoolBuffers.popStringBuilder();
          if (pRequest.getAttribute("scClientIdRenewed") != null) {
            vClient.fillUriEventsForRenewedId(pDialog, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb);
          } else {
            vClient.fillUriEvents(pDialog, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb, sEventsMaxLengthHeader);
          }
          // The events header is added only when something was written; otherwise the builder just
          // goes back to the pool.
          if (vSb.length() > 0) {
            pResponse.addHeader(HTTP_SCEVENTS, PoolBuffers.getStringAndFreeStringBuilder(vSb));
          } else {
            PoolBuffers.freeStringBuilder(vSb);
          }
        }
      }
      // An exact String result is a sender code looked up among the registered senders. An
      // ISenderHttpResponse result sends itself.
      if (vPage.getClass() == String.class) {
        ISenderHttpResponse vSender = fMapSenders.get(vPage);
        if (vSender == null) {
          throw LogMgr.newException("Dialog result unknown in ExecFrameHttpServlet : %s", vPage.toString());
        }
        vSender.sendDialogResult(pDialog, pRequest, pResponse);
      } else if (vPage instanceof ISenderHttpResponse) {
        ((ISenderHttpResponse) vPage).sendDialogResult(pDialog, pRequest, pResponse);
      } else {
        throw LogMgr.newException("Dialog result type unknown in ExecFrameHttpServlet : %s", vPage.getClass().toString());
      }
    } catch (Exception e) {
      // Any failure, including from the senders, is rethrown with the dialog result added.
      throw LogMgr.addMessage(e, "Send dialog result failed : %s", (vPage == null) ? "null" : vPage.toString());
    }
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    // The configuration loader is bound to this connector, so its elements configure it.
    return new HttpRequestConnectorUiMozLoader(this);
  }

}
