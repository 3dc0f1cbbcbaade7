/*
 * Copies the two lifecycle request parameters into the dialog: a tab-separated list of reference
 * URIs and a transition code. Each is set only when the parameter is present, so an absent one
 * leaves the dialog's value untouched.
 */
package eu.velvevo.uimoz.wspsvcs;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycleDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class WspSvcLifeCyleReader extends ReaderParamsBase {
	public static final String PARAM_REFURIS = "refUris";
	public static final String PARAM_CDTRANSITION = "codeTransition";

	public WspSvcLifeCyleReader() {
	}

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
		String vRefUris = pRequest.getParameter(PARAM_REFURIS);
		if(vRefUris != null) {
			List<String> vList = new ArrayList<String>();
			// StringTokenizer drops empty tokens, so "a\t\tb" gives [a, b], and an empty string
			// still sets an empty list.
			StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
			while(vTok.hasMoreTokens())
				vList.add(vTok.nextToken());
			((WspSvcLifeCycleDialog) pDialog).setParamRefUris(vList);
		}
		
		String vCdTransition = pRequest.getParameter(PARAM_CDTRANSITION);
		if (vCdTransition != null) ((WspSvcLifeCycleDialog) pDialog).setParamCodeTransition(vCdTransition);
	}

}
