package eu.velvevo.core.execframe.httpservlet.servlets;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IContextualServiceProvider;
import com.velvevo.m.co.univers.IServiceProvider;
import com.velvevo.m.co.univers.IWUnivers;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.executor.ISvcExecutor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exécute un service d'un univers désigné par l'URI.
 *
 * URI :
 * /{context}/{servlet}/<univers>/[~.../]<ancre>/[<contextId>/]<service>[/...]
 *
 * L'ancre "u" désigne un service directement dans l'univers, sinon un fournisseur de services contextuel.
 * Une ancre préfixée par '*' demande seulement de vérifier l'existence du service (200 ou 404).
 */
public class ServletService extends AbstractServlet {

  /**
   * La requête s'exécute dans le contexte de session du service "executor" de l'univers s'il en a un
   * (SvcExecutorOdb : base de données ouverte sur le thread, dont le gestionnaire d'utilisateurs et
   * les dépôts ont besoin), sinon directement.
   */
  @Override
  protected void xService(HttpServletRequest pRequest, HttpServletResponse pResp) throws Exception {
    String vInfo = pRequest.getPathInfo();
    int vIdx = vInfo != null ? vInfo.indexOf('/', 1) : -1;
    IWUnivers vUniverse = vIdx > 1 ? HUniversMgr.hGetUnivers(vInfo.substring(1, vIdx)) : null;
    IService vExecutor = vUniverse != null ? vUniverse.getService("executor") : null;
    if (!(vExecutor instanceof ISvcExecutor)) {
      xServiceInSession(pRequest, pResp);
      return;
    }
    Exception[] vError = new Exception[1];
    ((ISvcExecutor) vExecutor).wrapSessionContext(() -> {
      try {
        xServiceInSession(pRequest, pResp);
      } catch (Exception e) {
        vError[0] = e;
      }
    }).run();
    if (vError[0] != null) throw vError[0];
  }

  protected void xServiceInSession(HttpServletRequest pRequest, HttpServletResponse pResp) throws Exception {
    IUser vUser = null;
    IExecFrameHttpServlet vExecFrame = null;
    try {
      // Encodage de la requête
      pRequest.setCharacterEncoding(fEncodingUrl);

      // Générer le détail du path...
      String vPath = pRequest.getRequestURI();
      // Strips the context path, the servlet path and the slash after them. With context /ctx and
      // servlet /svc, "/ctx/svc/univ/u/list/x" leaves "univ/u/list/x".
      vPath = vPath.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length() + 1);

      // Extraire le code de l'univers
      int vIdxBegin = 0;
      int vIdxEnd = vPath.indexOf("/", vIdxBegin);
      if(vIdxEnd < 0) throw LogMgr.newException("Universe code is undefined in url : %s", pRequest.getRequestURI());
      String vUniverseCode = vPath.substring(vIdxBegin, vIdxEnd);
      IWUnivers vUniverse = xLookForUniverse(vUniverseCode);
      // The universe must be resolved before authentication, because the exec frame comes from it.
      vExecFrame = xLookForExecFrame(vUniverse);
      vUser = xOpenAuthSession(pRequest, pResp, vExecFrame);
      // No session was opened, so the finally block has nothing to close.
      if(vUser == null) return;
      // Maintenant on a la bonne exec frame !!
      IService vService = null;
      vIdxBegin = vIdxEnd + 1;
      vIdxEnd = vPath.indexOf("/", vIdxBegin);
      // A '~' segment is skipped only when it is non-empty and followed by another '/'.
      if(vIdxEnd > vIdxBegin && vPath.charAt(vIdxBegin) == '~') { // Segment '~...' ignoré
        vIdxBegin = vIdxEnd + 1;
        vIdxEnd = vPath.indexOf("/", vIdxBegin);
      }
      String vAnchor = vPath.substring(vIdxBegin, vIdxEnd);
      vIdxBegin = vIdxEnd + 1;
      vIdxEnd = vPath.indexOf("/", vIdxBegin);
      boolean vCheckSvcExist = false;
      // In check mode, an unknown anchor or context id leaves vService null and answers 404
      // instead of throwing.
      if(vAnchor.charAt(0) == '*') {
        vCheckSvcExist = true;
        vAnchor = vAnchor.substring(1);
      }
      if("u".equals(vAnchor)) { // Service directement dans l'univers (anchor = u)
        vService = vUniverse.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
      } else {
        // context
        IContextualServiceProvider vContextualSvcProv = vUniverse.getContextualServiceProvider(vAnchor);
        if(vContextualSvcProv != null) {
          String vContextId = vPath.substring(vIdxBegin, vIdxEnd);
          vIdxBegin = vIdxEnd + 1;
          vIdxEnd = vPath.indexOf("/", vIdxBegin);

          IServiceProvider vSvcProv = vContextualSvcProv.getServiceProvider(vContextId);
          if(vSvcProv != null) vService = vSvcProv.getService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
          else if(!vCheckSvcExist) throw LogMgr.newException("Context id '" + vContextId + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
        } else if(!vCheckSvcExist) throw LogMgr.newException("Svc anchor '" + vAnchor + "' defined in '" + pRequest.getRequestURI() + "' is unknown.", ILogMsg.LogType.Warning);
      }

      // Existence check: empty text/plain body, 200 if the service was found, 404 otherwise. The
      // service is never executed.
      if(vCheckSvcExist) { // L'url demandait juste de vérifier que le svc est bien existant => on n'exécute pas...
        if(vService != null) pResp.setStatus(HttpServletResponse.SC_OK);
        else pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        pResp.setContentType("text/plain");
        pResp.setContentLength(0);
        return;
      }
      if(vService == null) throw LogMgr.newException("Svc unknown in '" + pRequest.getRequestURI() + "'.", ILogMsg.LogType.Warning);

      IHttpRequestConnector vConnector = vExecFrame.getHttpRequestConnector();
      // The remaining path, leading slash included, goes to the dialog. It is null when the
      // service name is the last segment.
      ISvcDialog vDialog = vConnector.createDialogFromServlet(vService, vUser, pRequest, vIdxEnd < 0 ? null : vPath.substring(vIdxEnd));
      IDialog vDialogResult = vDialog.executeDialog();
      vConnector.sendResponse(vDialogResult, pRequest, pResp);

    } catch (Exception e) {
      try {
        // Matched by simple class name only, so any exception class with that name, from any
        // package, is dropped without being reported.
        if(e.getClass().getSimpleName().equals("ClientAbortException")) {
          // Ne pas logger une AC dues à une perte de connexion réseau ou un ferméture d'onglet par l'utilisateur...
          LogMgr.removeException(e);
          return;
        }
        ILogMsg vMsg = LogMgr.getMessage(e);
        if(vExecFrame != null) 
          vExecFrame.handleError(vMsg, pRequest, pResp);
        else 
          pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } catch (Exception ee) {
        // A failure while reporting the error is discarded rather than propagated.
        LogMgr.removeException(ee);
      }
    } finally {
      if(vUser != null) {
        try {
          // Once opened, the session is closed on every path, including after errors. A close
          // failure is published, not rethrown.
          xCloseAuthSession(vUser, pRequest, pResp, vExecFrame);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }
}
