/*
 * Dispatches an HTTP request to an agent of a formation instance, found from the request path. The
 * path after the servlet is split into a universe code, an instance ID and a chain of agent
 * references. The universe code gives the session and universe, the universe gives the instance,
 * and the instance's root agent is walked down the references. The servlet connector then builds a
 * dialog for the final agent and the session's user, runs it, forwards the result and lets the
 * instance save itself, while the shared chronometer times the call.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EServletAgent extends EServletBase {

	/**
	 * Le chronomètre sur l'activité du service
	 */
	public static HChrono sChrono = HChronoMgr.hRegister(EServletAgent.class, "sChrono");

	/**
	 * La trace associée à la servlet de traitement du dispatch des requêtes dans les agents
	 */
	public static HTrace sTraceAgent = HTraceMgr.hRegister(EServletAgent.class.getName());

	/*
	 * (non-Javadoc)
	 * @see com.velvevo.c.co.servlets.EServletBase#xService(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		HSession vSession = null;
		try {
			// The chronometer started here is closed by hEnd on the normal path or by hAvort when
			// anything is thrown.
			if (sChrono != null)
				sChrono.hBegin();
			// RECUPERATION ou CREATION DE LA SESSION
			if (fEncodingRequest != null)
				pRequest.setCharacterEncoding(fEncodingRequest);
			// URI de la demande
			String vPath = pRequest.getRequestURI();
			// Decoding happens only when the URI holds an escape or a plus, which URLDecoder turns
			// into a space; the URL encoding of the base servlet is used.
			if (vPath.indexOf('%') >= 0 || vPath.indexOf('+') >= 0)
				vPath = URLDecoder.decode(vPath, fEncodingUrl);
			// On se déplace à droite du nom de la servlet
			vPath = vPath.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length() + 1);
			// On détermine le code d'univers demandé
			int vIdxBegin = 0;
			// With context "/app" and servlet "/agent", the URI "/app/agent/u1/i7/a/@b" leaves
			// "u1/i7/a/@b", so the universe code is "u1"; a path with no slash has no universe
			// code and is rejected.
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if (vIdxEnd < 0) {
				throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
			}
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			vSession = xGetSession(vUniversCode, pRequest, pResponse);
			// A null session or a failed authentication check skips the instance and agent work,
			// though the chronometer is still ended below.
			if (vSession != null && xControlAuth(vSession, pRequest, pResponse)) {
				vUnivers = vSession.hGetUnivers();
				// Résolution de l'instance.
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				String vInstanceID = vPath.substring(vIdxBegin, vIdxEnd);
				IWInstFormation vInstance = null;
				if (vInstanceID != null)
					vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById(vInstanceID);
				if (vInstance == null) {
					throw HLogMgr.hNewException("Aucune instance d'ID '" + vInstanceID + "' dans l'univers '" + vUniversCode + "'.");
				}
				// Résolution de l'agent : chaque segment suivi de "/@" désigne un agent intermédiaire
				ArrayList vHier = new ArrayList();
				// Walking starts at the instance's root agent; for "a/@b/@c" the loop resolves "a"
				// then "@b", each from the previous agent, because the next segment begins right
				// after the slash and keeps its '@'; the last segment "@c" is resolved after the
				// loop.
				IWAgent vAgent = vInstance.hGetAgentRoot();
				vIdxBegin = vIdxEnd + 1;
				vIdxEnd = vPath.indexOf("/@", vIdxBegin);
				while (vIdxEnd >= 0) {
					vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin, vIdxEnd));
					if (vAgent == null)
						throw HLogMgr.hNewException("L'agent '" + vPath.substring(vIdxBegin, vIdxEnd) + "' est introuvable;");
					// The hierarchy keeps the intermediate agents in path order; the final agent
					// is not added.
					vHier.add(vAgent);
					vIdxBegin = vIdxEnd + 1;
					vIdxEnd = vPath.indexOf("/@", vIdxBegin);
				}
				vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin));
				// COnnecteur servlet
				IWConnecteurHttpServlet vConnector = vUnivers.hGetContextExecHttpServlet().hGetConnecteur();
				// Crée le dialogue, et l'exécute
				IWADialog vDialog = vConnector.hCreateDialogFromServlet(vAgent, vUnivers.hGetUser(vSession.hGetActeurCompte()), pRequest);
				vDialog.hSetHier(vHier);
				IHDialog vDialogResult = vDialog.hExecute();
				try {
					vConnector.hForward(vDialogResult, pRequest, pResponse);
				} finally {
					// The save runs even if forwarding throws, so state changed by the executed
					// dialog is offered for saving before the error reaches the catch.
					vInstance.wSaveIfNecessary(vDialog);
				}
			}
			if (sChrono != null)
				sChrono.hEnd();
		} catch (Throwable e) {
			if (sChrono != null)
				sChrono.hAvort();
			// Any Throwable, path parsing errors included, is logged with the requested URI and
			// turned into the error page instead of being rethrown.
			HLogMgr.hAddMessage(e, "Echec pour acceder à l'URL : " + pRequest.getRequestURI());
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}

}
