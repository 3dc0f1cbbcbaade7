package eu.velvevo.uimoz.services;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the result of a pack-admin dialog as JSON in a text/plain body. A dialog exception takes
 * priority over the action and answers 500 with error and msgLog.
 */
public class SvcAdminPackSender extends SenderHttpResponseBase {

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		
		// Dialogue actuel
		SvcAdminPackDialog vDialog = (SvcAdminPackDialog) pDialog;
		
		// entêtes de la réponse
		pResp.setContentType("text/plain; charset=UTF-8");
		// The content type is set before the writer is taken, because a charset given after
		// getWriter has no effect on a servlet response.
		Writer vWriter = getWriterUTF8(pResp);
		IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
		
		try {
		
			
			//Action
			String vCdAction = vDialog.getCdAction();
			
			// Si erreur, renvoi 'error' ainsi que le msgLog
			if(vDialog.getMessageException() != null) {
				pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				vJsonWriter.startObject(); {
					vJsonWriter.key("error").valBoolean(true);
					vJsonWriter.key("msgLog").val(vDialog.getMessageException());
				} vJsonWriter.endObject();
				
			// Rendu de certaines actions particulières 
			} else if(vCdAction.equals("ListPacks")){//TODO à optimiser
				pResp.setStatus(HttpServletResponse.SC_OK);
			
				List<IPack> vListPacks = vDialog.getRepository().getPackMgr().listAllPacks(null);// lecture de la liste des packs
				vJsonWriter.startArray();{
					for(IPack vPack : vListPacks){
						vJsonWriter.val(vPack);
					}
				}vJsonWriter.endArray();
			
			} else if(vCdAction.equals("UninstallPack")){
				// UninstallPack answers 200 with an empty body.
				pResp.setStatus(HttpServletResponse.SC_OK);
				
			} else {
			// Autre cas: Renvoi le pack du dialogue si tout s'est bien passé
			
				pResp.setStatus(HttpServletResponse.SC_OK); 
				vJsonWriter.startObject(); {
					vJsonWriter.key("pack").val(vDialog.getPack());
				} vJsonWriter.endObject();
			}
			
		}
		catch(Exception e){
			// Failures are logged and not rethrown. Once part of the JSON has been flushed, the
			// response is committed and this status has no effect.
			pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
			// Envoi de l'erreur vers les logs
			LogMgr.publishException(e);
		}
		
		// fermeture du flux retour
		finally {
			vWriter.close();
		}
		
		
	}

}
