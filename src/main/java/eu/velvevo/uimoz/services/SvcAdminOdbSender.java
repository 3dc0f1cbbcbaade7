package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wspodb.service.adminodb.SvcAdminOdbDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sender for SvcAdminOdbDialog results. Any other dialog type makes the cast below throw.
 */
public class SvcAdminOdbSender extends SenderHttpResponseBase {
	
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {

		// Dialogue actuel
		SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog) pDialog;
		
		// Si erreur, send et fin
		if(vDialog.getMessageException() != null) {
			// A message replaces the action's result, and its type picks the status: Info gives
			// 200, Warning gives 503, and any other type gives 500.
			if (vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Info) {
				sendMsgWithStatus(HttpServletResponse.SC_OK, vDialog.getMessageException(), pResp);			
			} else if (vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning) {
				sendMsgWithStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, vDialog.getMessageException(), pResp);
			} else {
				sendError500(vDialog.getMessageException(), pResp);	
			}
			return;
		}
		
		// Action et paramètres
		String vCdAction = vDialog.getCdAction();
		
		//Parcours: réponse XML
		if(vCdAction.equals("Browse")){
			
			// entête de la réponse
			pResp.setContentType("text/xml; charset=UTF-8");

			// l'écriture vers le flux de sortie est faite dans executeBrowse
			vDialog.executeBrowse(pResp.getOutputStream());
			
			// flux vers le client 
			pResp.getOutputStream().close();
			
		}else if (vCdAction.equals("Info")) {
			
			// entête de la réponse
			pResp.setContentType("text/plain; charset=UTF-8");
			
			//reponse
			vDialog.buidInfos(pResp.getWriter());	
			
			//fermeture de la réponse
			pResp.getWriter().close();
			
		} else {
			//Dans tous les autres cas: On retourne simplement un "200: OK" si tout s'est bien passé. 
			pResp.setStatus(HttpServletResponse.SC_OK);
			// Any action other than Browse or Info gets an empty 200. The action code must not be
			// null, since equals is called on it.
			pResp.setContentType("text/plain; charset=UTF-8");
			pResp.setContentLength(0);
		}
	}
	
}
