/*
 * Transfers an import request to a SvcImportDialog. The target workspace and ref uri are copied
 * when present, and the two boolean flags are parsed. The request body stream is then handed to
 * the dialog.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.importer.SvcImportDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcImportReader extends ReaderParamsBase {
  public static final String PARAM_WSPTARGET = "wspTarget";
  public static final String PARAM_REFURITARGET = "refUriTarget";
  public static final String PARAM_REPLACEIFEXIST = "replaceIfExist";
  public static final String PARAM_UPDATEWSPMETA = "updateWspMeta";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcImportDialog vDialog = (SvcImportDialog) pDialog;
    String vRefUriTarget = pRequest.getParameter(PARAM_REFURITARGET);
    if (vRefUriTarget != null) {
      vDialog.setParamRefUriTarget(vRefUriTarget);
    }
    String vWspTarget = pRequest.getParameter(PARAM_WSPTARGET);
    if (vWspTarget != null) {
      vDialog.setParamWspTarget(vWspTarget);
    }
    String vReplaceIfExist = pRequest.getParameter(PARAM_REPLACEIFEXIST);
    if (vReplaceIfExist != null) {
      // Only the exact lowercase "true" gives true, so "TRUE" or "1" give false; an absent
      // parameter leaves the flag unset.
      vDialog.setParamReplaceTarget(vReplaceIfExist.equals("true"));
    }
    String vUpdateWspMeta = pRequest.getParameter(PARAM_UPDATEWSPMETA);
    if (vUpdateWspMeta != null) {
      vDialog.setParamUpdateWspMeta(vUpdateWspMeta.equals("true"));
    }
    // The stream is set on every call, whichever parameters are present.
    vDialog.setParamStream(pRequest.getInputStream());
  }
}
