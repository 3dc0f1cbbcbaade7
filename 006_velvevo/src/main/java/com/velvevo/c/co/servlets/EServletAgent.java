/*
 * Resolves an agent from the request path and runs its dialog for the session's user. After the
 * context and servlet paths, the path is read as a universe code, an instance id, then a chain of
 * agent references separated by "/@", walked from the instance's root agent. Each intermediate
 * agent goes into a list that is handed to the dialog. xGetSession and xControlAuth may already
 * have written the response (context page, login page or 401), in which case nothing else is done.
 * Any throwable aborts the chrono, is logged with the URI and rendered as an error page.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.i.co.pages.HPageDialog;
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

public class EServletAgent extends EServletBase{

	/**
	 * Shared timer: hBegin at the start, then hEnd on normal exit or hAvort in the catch, so each
	 * request closes it exactly one way.
	 */
	public static HChrono sChrono = HChronoMgr.hRegister(EServletAgent.class, "sChrono");
	
	public static HTrace sTraceAgent = HTraceMgr.hRegister(EServletAgent.class.getName());

	@Override
	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		IWUnivers vUnivers = null;
		HSession vSession = null;
		try{
			if (sChrono!=null)sChrono.hBegin();
			if (fEncodingRequest!=null) {
				// Init du decodage de la request (ex: "ISO-8859-1")
				pRequest.setCharacterEncoding(fEncodingRequest);
			}
			String vPath = pRequest.getRequestURI();
			// Decoding only runs when an escape or '+' is present, using fEncodingUrl, which init
			// defaults to UTF-8.
			if(vPath.indexOf('%')>=0 || vPath.indexOf('+')>=0) vPath = URLDecoder.decode(vPath, fEncodingUrl );
			//Suppression context et servlet. 
			vPath = vPath.substring(pRequest.getContextPath().length()+pRequest.getServletPath().length()+1);
			int vIdxBegin = 0;
			int vIdxEnd = vPath.indexOf("/", vIdxBegin);
			if(vIdxEnd<0){
				throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
			}
			String vUniversCode = vPath.substring(vIdxBegin, vIdxEnd);
			
			// A null session means context control forwarded to the context page, so this request
			// ends without further output.
			vSession = xGetSession(vUniversCode, pRequest, pResponse);
			if(vSession != null){
				if(xControlAuth(vSession, pRequest, pResponse)){ 
					vUnivers = vSession.hGetUnivers();
					vIdxBegin = vIdxEnd+1;
					vIdxEnd = vPath.indexOf("/", vIdxBegin);
					// The instance id is the second segment, "i7" in the example.
					String vInstanceID = vPath.substring(vIdxBegin, vIdxEnd);
					IWInstFormation vInstance = null;
					if(vInstanceID!=null){
						vInstance = vUnivers.hGetInstancesMgr().hGetInstanceById(vInstanceID);
					}
					if(vInstance==null){
						throw HLogMgr.hNewException("Aucune instance d'ID '"+vInstanceID+"' dans l'univers '"+vUniversCode+"'.");
					}
					ArrayList vHier = new ArrayList();
					IWAgent vAgent = vInstance.hGetAgentRoot();
					vIdxBegin = vIdxEnd+1;
					// Trace on "u1/i7/@a/@b": vIdxBegin is 6 and "/@" is found at 8, so the first
					// reference is "@a", leading '@' kept. The list ends up holding only the
					// agents between the root and the final one. With a single "@a" the loop is
					// skipped and the list stays empty.
					vIdxEnd = vPath.indexOf("/@", vIdxBegin);
					while (vIdxEnd >= 0){
						vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin, vIdxEnd));
						if(vAgent==null){
							throw HLogMgr.hNewException("L'agent '"+vPath.substring(vIdxBegin, vIdxEnd)+"' est introuvable;");
						}
						vHier.add(vAgent);
						vIdxBegin = vIdxEnd+1;
						vIdxEnd = vPath.indexOf("/@", vIdxBegin);
					}
					// The last reference, "@b" in the example, is everything after the last "/@".
					vAgent = vAgent.hGetAgentParRef(vPath.substring(vIdxBegin));
					
					// The user comes from the account stored on the session, which xGetSession
					// starts as "invite".
					IWADialog vDialog = vUnivers.hGetContextExecHttpServlet().hGetConnecteur().hCreateDialogFromServlet(vAgent, vUnivers.hGetUser(vSession.hGetActeurCompte()), pRequest);
					vDialog.hSetHier(vHier);
					IHDialog vDialogResult = vDialog.hExecuteRetourUser();
					// The save runs even if forwarding throws, and that exception still reaches
					// the outer catch.
					try{
						HPageDialog.hForward(vDialogResult, pRequest, pResponse);
					}finally{
						vInstance.wSaveIfNecessary();
					}
				}
			}
			if (sChrono!=null)sChrono.hEnd();
		}catch(Throwable e){
			if (sChrono!=null)sChrono.hAvort();
			HLogMgr.hAddMessage(e, "Echec pour acceder à l'URL : "+pRequest.getRequestURI());
			HPageErreur.hForward(e, pRequest, pResponse);
		}
	}

}
