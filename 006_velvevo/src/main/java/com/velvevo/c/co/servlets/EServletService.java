/*
 * Runs a service dialog chosen from the request path: either a universe service under the anchor
 * "/u" or a prescription's service under "/p". The path is read as universe code, anchor, then
 * either a service code or a prescription id followed by a service code. Whatever follows the
 * service code, starting at its slash, is passed to the dialog. Authentication is only checked
 * when the dialog reports it needs it, and any throwable is logged with the URI and rendered as an
 * error page.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.i.co.pages.HPageDialog;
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

public class EServletService extends EServletBase{

	public static HTrace sTraceService = HTraceMgr.hRegister(EServletService.class.getName());

	@Override
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		HSession vSession = null;
		try{
			// GET parameters come from the query string, so they use the URL encoding; other
			// methods use the request encoding only when one is configured.
			if ("GET".equals(pRequest.getMethod())) pRequest.setCharacterEncoding(fEncodingUrl);
			else if (fEncodingRequest!=null) pRequest.setCharacterEncoding(fEncodingRequest);
			String vPath = pRequest.getRequestURI();
			if(vPath.indexOf('%')>=0 || vPath.indexOf('+')>=0) vPath = URLDecoder.decode(vPath, fEncodingUrl );
			//Suppression context et servlet: 1 pour slash
			vPath = vPath.substring(pRequest.getContextPath().length()+pRequest.getServletPath().length()+1);
			int vIdxBegin = 0;
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if(vIdxEnd<0){
				throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
			}
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			
			vSession = xGetSession(vUniversCode, pRequest, pResponse);
			if(vSession != null){
				vUnivers = vSession.hGetUnivers();
				IWPrescription vPrescription = null;
				IWService vService = null;
				vIdxBegin = vIdxEnd+1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				// Starting one character early keeps the slash, so the anchor compares with "/u"
				// or "/p": for "u1/u/svc/extra" the slashes at 2 and 4 give "/u".
				String vAncre = vPath.substring(vIdxBegin-1, vIdxEnd);
				vIdxBegin = vIdxEnd+1;
				vIdxEnd = vPath.indexOf("/", vIdxBegin);
				if("/u".equals(vAncre)){
					// Continuing the example, the service is "svc" and "/extra" goes to the dialog
					// at creation. With no further slash the rest is the code, and the dialog gets
					// null.
					vService = vUnivers.hGetService(vIdxEnd<0?vPath.substring(vIdxBegin):vPath.substring(vIdxBegin, vIdxEnd));
				}else if("/p".equals(vAncre)){
					// For "u1/p/pr1/svc" the id is "pr1" and "svc" is looked up on that
					// prescription.
					String vIdPrescr = vPath.substring(vIdxBegin, vIdxEnd);
					vPrescription = vUnivers.hGetContenuMgr().hGetPrescription(vIdPrescr);
					if(vPrescription==null) throw new Exception("Aucune prescription d'Id '"+vIdPrescr+"' n'existe.");
					vIdxBegin = vIdxEnd+1;
					vIdxEnd = vPath.indexOf("/", vIdxBegin);
					vService = vPrescription.hGetService(vIdxEnd < 0?vPath.substring(vIdxBegin):vPath.substring(vIdxBegin, vIdxEnd));
				}else throw new Exception("L'ancre '"+vAncre+"' du service définie par l'url '"+pRequest.getRequestURI()+"' est incorrecte.");
				if(vService==null) throw HLogMgr.hNewException("Aucun service ne correspond à l'URL '"+pRequest.getRequestURI()+"' dans l'univers '"+vUniversCode+"'.");
				IWSDialog vDialog = vUnivers.hGetContextExecHttpServlet().hGetConnecteur().hCreateDialogFromServlet(vService, vUnivers.hGetUser(vSession.hGetActeurCompte()), pRequest, vIdxEnd < 0?null:vPath.substring(vIdxEnd));
				// Short-circuit: xControlAuth runs only when needed, and when it returns false it
				// has already sent the login page or a 401.
				if(!vDialog.hNeedAuthentification() ||  xControlAuth(vSession, pRequest, pResponse)){
					IHDialog vDialogResult = vDialog.hExecuteRetourUser();
					HPageDialog.hForward(vDialogResult, pRequest, pResponse);
				}
			}
		}catch(Throwable e){
			HLogMgr.hAddMessage(e, "Echec pour acceder à l'URL : "+pRequest.getRequestURI());
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}
	
}
