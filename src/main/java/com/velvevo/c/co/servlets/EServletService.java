/*
 * Dispatches an HTTP request to a service named by the request path, either a universe service or
 * a service of a prescription. After the servlet path, the first segment is the universe code used
 * to get the session, and the second is an anchor, "u" or "p", choosing where the service is
 * looked up. Any path left after the service name is handed to the dialog. The servlet connector
 * builds the dialog for the session's user, checks authentication only when the dialog asks for
 * it, runs it and forwards the result, and failures go to the error page.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EServletService extends EServletBase {

	/**
	 * La trace associée à la servlet de traitement du dispatch des requêtes dans les services
	 */
	public static HTrace sTraceService = HTraceMgr.hRegister(EServletService.class.getName());

	/*
	 * (non-Javadoc)
	 * @see com.velvevo.c.co.servlets.EServletBase#xService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		HSession vSession = null;
		// GET requests always use the URL encoding for their parameters, while other methods use
		// the request encoding when one is configured.
		try {
			// RECUPERATION ou CREATION DE LA SESSION
			if ("GET".equals(pRequest.getMethod())) {
				// On force l'encodage d'URL pour le GET.
				pRequest.setCharacterEncoding(fEncodingUrl);
			} else if (fEncodingRequest != null)
				pRequest.setCharacterEncoding(fEncodingRequest);
			// URI de la demande
			String vPath = pRequest.getRequestURI();
			if (vPath.indexOf('%') >= 0 || vPath.indexOf('+') >= 0)
				vPath = URLDecoder.decode(vPath, fEncodingUrl);
			// On se déplace à droite du nom de la servlet
			vPath = vPath.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length() + 1);
			// On détermine le code d'univers demandé
			int vIdxBegin = 0;
			// For "/app/svc/u1/u/list" with context "/app" and servlet "/svc", the trimmed path is
			// "u1/u/list" and the universe code is "u1".
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if (vIdxEnd < 0) {
				throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
			}
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			vSession = xGetSession(vUniversCode, pRequest, pResponse);
			if (vSession != null) {
				vUnivers = vSession.hGetUnivers();
				// récupérer la prescription si nécessaire, le service
				IWPrescription vPrescription = null;
				IWService vService = null;
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				// The anchor is taken with its leading slash: in "u1/u/list" the slash at index 2
				// starts it and the next slash at index 4 ends it, giving "/u".
				String vAncre = vPath.substring(vIdxBegin - 1, vIdxEnd);
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				// A universe service name runs to the next slash or to the end; in "u1/u/list" no
				// slash follows, so the name is "list".
				if ("/u".equals(vAncre)) {
					// Service d'univers
					vService = vUnivers.hGetService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
				} else if ("/p".equals(vAncre)) {
					// Service de prescription
					String vIdPrescr = vPath.substring(vIdxBegin, vIdxEnd);
					// For "u1/p/pr9/edit/x" the prescription ID is "pr9" and the service is
					// "edit", leaving vIdxEnd on the slash before "x".
					vPrescription = vUnivers.hGetContenuMgr().hGetPrescription(vIdPrescr);
					if (vPrescription == null) {
						throw new Exception("Aucune prescription d'Id '" + vIdPrescr + "' n'existe.");
					} else {
						vIdxBegin = vIdxEnd + 1;
						vIdxEnd = vPath.indexOf("/", vIdxBegin);
						vService = vPrescription.hGetService(vIdxEnd < 0 ? vPath.substring(vIdxBegin) : vPath.substring(vIdxBegin, vIdxEnd));
					}
				} else {
					// Any anchor other than "/u" or "/p" is refused, with the raw request URI in
					// the message.
					throw new Exception("L'ancre '" + vAncre + "' du service définie par l'url '" + pRequest.getRequestURI() + "' est incorrecte.");
				}
				if (vService == null) {
					throw HLogMgr.hNewException("Aucun service ne correspond à l'URL '" + pRequest.getRequestURI() + "' dans l'univers '" + vUniversCode
							+ "'.");
				}
				// COnnecteur servlet
				IWConnecteurHttpServlet vConnector = vUnivers.hGetContextExecHttpServlet().hGetConnecteur();
				// Crée le dialogue, et l'exécute
				IWSDialog vDialog = vConnector.hCreateDialogFromServlet(vService, vUnivers.hGetUser(vSession.hGetActeurCompte()), pRequest,
						vIdxEnd < 0 ? null : vPath.substring(vIdxEnd));
				// The suffix passed above starts at the slash after the service name, so
				// "u1/u/list/a/b" gives "/a/b", and it is null when nothing follows.
				// Authentication is checked only when the dialog says it needs it, and a failed
				// check leaves the dialog unexecuted.
				if (!vDialog.hNeedAuthentification() || xControlAuth(vSession, pRequest, pResponse)) {
					IHDialog vDialogResult = vDialog.hExecute();
					vConnector.hForward(vDialogResult, pRequest, pResponse);
				}
			}
		} catch (Throwable e) {
			// Every Throwable, whether from parsing, lookups or the dialog, is logged with the
			// requested URI and shown through the error page.
			HLogMgr.hAddMessage(e, "Echec pour acceder à l'URL : " + pRequest.getRequestURI());
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}
}
