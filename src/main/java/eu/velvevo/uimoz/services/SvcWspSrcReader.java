/*
 * Fills a workspace-source dialog from the request. refUri is copied as is, refUris is split on
 * tabs into a list, and options is parsed from CDM text into a map. For the PutSrc and
 * CreateAirItem actions the request body is handed over as a stream. The action code must already
 * be on the dialog, since it decides whether the body is taken.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills the wspSrc dialog from the request ("param" = the workspace code, read by the connector):
 * refUri, refUris (tab-separated), options (CDM object) and, for PutSrc and CreateAirItem, the request body as stream.
 */
public class SvcWspSrcReader extends ReaderParamsBase {
  public static final String PARAM_REFURI = "refUri";
  public static final String PARAM_REFURIS = "refUris";
  public static final String PARAM_OPTIONS = "options";

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    // Unlike the other parameters, refUri is set unconditionally, so an absent parameter writes
    // null into the dialog.
    vDialog.setParamRefUri(pRequest.getParameter(PARAM_REFURI));
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      // StringTokenizer drops empty tokens, so "a\t\tb" gives [a, b] and an empty string gives an
      // empty list.
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens()) vList.add(vTok.nextToken());
      vDialog.setParamRefUris(vList);
    }
    String vOptions = pRequest.getParameter(PARAM_OPTIONS);
    // The cast requires the parsed CDM value to be a map; any other shape throws
    // ClassCastException when the result is used as a map.
    if (vOptions != null) vDialog.setParamOptions((Map<String, Object>) CdmObjectBuilder.parseCdm(vOptions));
    String vCdAction = pDialog.getCdAction();
    if ("PutSrc".equals(vCdAction) || "CreateAirItem".equals(vCdAction)) vDialog.setParamStream(pRequest.getInputStream());
  }
}
