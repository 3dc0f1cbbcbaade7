/*
 * Adds no request parameters for server-admin dialogs: the override is empty and leaves the dialog
 * as it is.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminServerReader extends ReaderParamsBase{

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
	}
}
