/*
 * Replies to a responsibility call with a 500 carrying the dialog's error when one exists.
 * Otherwise it sends an empty 200 plain-text response.
 */
package eu.velvevo.uimoz.wspsvcs;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcRespDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WspSvcRespSender extends SenderHttpResponseBase {
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		WspSvcRespDialog vDialog = (WspSvcRespDialog) pDialog;
		if(vDialog.getError() != null) {
			sendError500(vDialog.getError(), pResp);
		}
		else {
			// Nothing is written to the body, hence a zero length.
			pResp.setContentLength(0);
			pResp.setContentType("text/plain; charset=UTF-8");
			pResp.setStatus(HttpServletResponse.SC_OK);
		}
	}
}
