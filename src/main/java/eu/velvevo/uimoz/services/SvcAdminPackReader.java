/*
 * For the "InstallPack" action, gives the admin-pack dialog the raw request body as its parameter
 * stream; every other action adds nothing here.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminPackReader extends ReaderParamsBase {

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {

		SvcAdminPackDialog vDialog = (SvcAdminPackDialog) pDialog;
		
		//Paramètres communs aux dialogues: action
		String vCdAction = pDialog.getCdAction();

		// Action particulière d'installation d'un pack
		if(vCdAction.equals("InstallPack")) {
			// The stream is handed over unread, so nothing before this may consume the request
			// body.
			vDialog.setParamStream(pRequest.getInputStream());
		}
		
	}
	
}
