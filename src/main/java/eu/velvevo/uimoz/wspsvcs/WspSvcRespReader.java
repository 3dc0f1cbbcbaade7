/*
 * Builds a responsibility dialog from a non-POST request: the action code, the param, the
 * tab-separated reference URIs and one action object. A "user" parameter selects an update of that
 * user's responsibilities from addResp/remResp. Otherwise "resp" is used, with "singleUser"
 * replacing it with one user, or else addUser/remUser lists. A POST request leaves the dialog
 * unchanged here.
 */
package eu.velvevo.uimoz.wspsvcs;

import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionReplaceSingleResp;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionUpdateResp;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionUpdateUser;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcRespDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class WspSvcRespReader extends ReaderParamsBase {
	public static final String PARAM_REFURIS = "refUris";
	public static final String PARAM_USER = "user";
	public static final String PARAM_ADDRESP = "addResp";
	public static final String PARAM_REMRESP = "remResp";
	public static final String PARAM_RESP = "resp";
	public static final String PARAM_SINGLEUSER = "singleUser";
	public static final String PARAM_ADDUSER = "addUser";
	public static final String PARAM_REMUSER = "remUser";

	
	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
		WspSvcRespDialog vDialog = (WspSvcRespDialog) pDialog;
		String vMethod = pRequest.getMethod();
		// Only non-POST requests are read; for POST nothing is set.
		if(! vMethod.equals("POST")){
			vDialog.setCdAction(pRequest.getParameter("cdaction"));
			vDialog.setParam(pRequest.getParameter("param"));
			
			String vRefUris = pRequest.getParameter(PARAM_REFURIS);
			List<String> vList = new ArrayList<String>();
			// A null parameter is treated as empty, so the dialog always receives a list, possibly
			// empty.
			StringTokenizer vTok = new StringTokenizer(vRefUris != null ? vRefUris : "", "\t");
			while(vTok.hasMoreTokens())
				vList.add(vTok.nextToken());
			vDialog.setParamRefUris(vList);
			
			String vUser = pRequest.getParameter(PARAM_USER);
			// "user" takes precedence; "resp" and "singleUser" are then ignored.
			if(vUser != null) {
				String[] vAdd = ObjectConverter.getStringList(pRequest.getParameter(PARAM_ADDRESP));
				String[] vRemove = ObjectConverter.getStringList(pRequest.getParameter(PARAM_REMRESP));
				vDialog.addParamAction(new RespActionUpdateUser(vUser,  vAdd,  vRemove,  vDialog.getUniverse()));
			} else {
				String vResp = pRequest.getParameter(PARAM_RESP);
				String vSingleUser = pRequest.getParameter(PARAM_SINGLEUSER);
				// "singleUser" takes precedence over the addUser/remUser lists.
				if(vSingleUser != null) {
					// vResp is passed as-is and is null if "resp" is absent.
					vDialog.addParamAction(new RespActionReplaceSingleResp(vResp,  vSingleUser, vDialog.getUniverse()));
				} else {
					String[] vAdd = ObjectConverter.getStringList(pRequest.getParameter(PARAM_ADDUSER));
					String[] vRemove = ObjectConverter.getStringList(pRequest.getParameter(PARAM_REMUSER));
					vDialog.addParamAction(new RespActionUpdateResp(vResp, vAdd, vRemove, vDialog.getUniverse()));
				}
			}
		}
	}
	

	/**
	 * Notify that the {@link #initDialogFromServlet(IDialog, HttpServletRequest, String)} is FULLY handled
	 * (no need to call super. and it's supposed to be complete).
	 */
	@Override
	public boolean isInitFromServletFullyHandled() {
		return true;
	}
}
