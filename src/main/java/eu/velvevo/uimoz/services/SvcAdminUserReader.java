/*
 * Reads the "userProps" request parameter, parses it with CdmObjectBuilder into a map of user
 * properties and sets that map on the admin-user dialog.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.adminuser.SvcAdminUserDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminUserReader extends ReaderParamsBase {

	public static final String  PARAM_USERPROPS = "userProps";

	@SuppressWarnings("unchecked")
	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {

		SvcAdminUserDialog vDialog = (SvcAdminUserDialog) pDialog;
		
		// Pour ajout et update
		String vUserPropString = pRequest.getParameter(PARAM_USERPROPS);// Prop au format JSON
		// With the parameter absent, the dialog's properties stay untouched.
		if(vUserPropString != null){
			// The cast assumes the parsed top-level value is an object; any other value fails here
			// with a ClassCastException.
			Map<String, Object> vUserProps =(Map<String, Object>) CdmObjectBuilder.parseCdm(vUserPropString);
			vDialog.setParamProps(vUserProps);
		}	
	}

}
