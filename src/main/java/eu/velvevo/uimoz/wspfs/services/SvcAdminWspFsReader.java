/*
 * Extends the base admin reader so that, after base parsing, the "CheckWspOnPath" and
 * "ChangePaths" actions also take the content and generation paths from request parameters.
 */
package eu.velvevo.uimoz.wspfs.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.services.SvcAdminWspReader;
import eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminWspFsReader extends SvcAdminWspReader {
	
	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
		super.initDialogFromServlet(pDialog, pRequest, pResidualPath);
		
		SvcAdminWspFsDialog vDialog = (SvcAdminWspFsDialog) pDialog;
		
		String vCdAction = pDialog.getCdAction();
		if (vCdAction.equals("CheckWspOnPath") || vCdAction.equals("ChangePaths")) {
			// A missing parameter is stored as null.
			vDialog.setParamContentPath(pRequest.getParameter("contentPath"));
			vDialog.setParamGenPath(pRequest.getParameter("genPath"));
		}
	}
	
}
