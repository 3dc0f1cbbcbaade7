/*
 * Replies to a lifecycle call with a 500 carrying the dialog's error if one was recorded.
 * Otherwise it sends an empty 200 plain-text response.
 */
package eu.velvevo.uimoz.wspsvcs;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WspSvcLifeCyleSender extends SenderHttpResponseBase {
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		WspSvcLifeCycleDialog vDialog = (WspSvcLifeCycleDialog) pDialog;
		if(vDialog.getError() != null) {
			sendError500(vDialog.getError(), pResp);
		}
		else {
			// No body is written, so the declared length is zero.
			pResp.setContentLength(0);
			pResp.setContentType("text/plain; charset=UTF-8");
			pResp.setStatus(HttpServletResponse.SC_OK);
		}
	}
}
