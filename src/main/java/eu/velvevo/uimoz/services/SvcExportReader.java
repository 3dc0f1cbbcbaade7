/*
 * Copies the export request parameters onto the SvcExportDialog, one setter per parameter. A
 * parameter that is absent leaves the dialog's current value unchanged.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.export.SvcExportDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcExportReader extends ReaderParamsBase {

  public static final String PARAM_REFURIS = "refUris";
  public static final String PARAM_SCOPE = "scope";
  public static final String PARAM_FORMAT = "format";
  public static final String PARAM_MODE = "mode";
  public static final String PARAM_LINK = "link";
  public static final String PARAM_INCLUDEWSPMETA = "includeWspMeta";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      // A non-empty value is split on tabs, and consecutive tabs yield no empty tokens, so
      // "a\t\tb" gives [a, b].
      if (vRefUris.length() > 0) {
        StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
        while (vTok.hasMoreTokens()) {
          vList.add(vTok.nextToken());
        }
      } else {
        // An empty refUris parameter becomes a one-element list holding the empty string, whereas
        // tokenizing it would give an empty list.
        vList.add("");
      }
      ((SvcExportDialog) pDialog).setParamRefUris(vList);
    }
    String vScope = pRequest.getParameter(PARAM_SCOPE);
    if (vScope != null) {
      ((SvcExportDialog) pDialog).setParamScope(vScope);
    }
    String vMode = pRequest.getParameter(PARAM_MODE);
    if (vMode != null) {
      ((SvcExportDialog) pDialog).setParamMode(vMode);
    }
    String vFormat = pRequest.getParameter(PARAM_FORMAT);
    if (vFormat != null) {
      ((SvcExportDialog) pDialog).setParamFormat(vFormat);
    }
    String vLink = pRequest.getParameter(PARAM_LINK);
    if (vLink != null) {
      ((SvcExportDialog) pDialog).setParamLink(vLink);
    }

    String vInclWspMeta = pRequest.getParameter(PARAM_INCLUDEWSPMETA);
    // Any value other than "false" in any letter case sets the flag to true, so "False" gives
    // false while "0" or "no" give true.
    if (vInclWspMeta != null) {
      ((SvcExportDialog) pDialog).setParamIncludeWspMeta(!vInclWspMeta.equalsIgnoreCase("false"));
    }
  }
}
