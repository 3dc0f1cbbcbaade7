/*
 * Fills a task dialog from the request. taskRefUri and refUriFrom are set only when present, and
 * taskSrcIds is split on tabs. options is parsed as CDM only when non-empty. Whether the body
 * becomes the dialog's content stream depends on the request's content type, not on the action.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.wsptask.SvcWspTaskDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Paramètres du service des tâches : taskRefUri (chemin de la tâche), refUriFrom (noeud source), taskSrcIds (ids des tâches,
 * séparés par des tabulations), options (objet CDM, comme wspSrc), et le corps de la requête comme contenu (AddTask, UpdateTask).
 */
public class SvcWspTaskReader extends ReaderParamsBase {
  public static final String PARAM_TASKREFURI = "taskRefUri";
  public static final String PARAM_REFURIFROM = "refUriFrom";
  public static final String PARAM_TASKSRCIDS = "taskSrcIds";
  public static final String PARAM_OPTIONS = "options";

  @Override
  @SuppressWarnings("unchecked")
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;
    String vTaskRefUri = pRequest.getParameter(PARAM_TASKREFURI);
    if (vTaskRefUri != null) vDialog.setParamTaskRefUri(vTaskRefUri);
    String vRefUriFrom = pRequest.getParameter(PARAM_REFURIFROM);
    if (vRefUriFrom != null) vDialog.setParamRefUriFrom(vRefUriFrom);
    String vIds = pRequest.getParameter(PARAM_TASKSRCIDS);
    if (vIds != null) {
      List<String> vList = new ArrayList<String>();
      // Empty tokens are dropped, so consecutive tabs add no blank ids and an empty parameter
      // gives an empty list.
      StringTokenizer vTok = new StringTokenizer(vIds, "\t");
      while (vTok.hasMoreTokens()) vList.add(vTok.nextToken());
      vDialog.setParamTaskSrcIds(vList);
    }
    String vOptions = pRequest.getParameter(PARAM_OPTIONS);
    // An empty options string is skipped here instead of being handed to the CDM parser.
    if (vOptions != null && vOptions.length() > 0) {
      vDialog.setParamOptions((Map<String, Object>) CdmObjectBuilder.parseCdm(vOptions));
    }
    // With a form-url-encoded or multipart request, the body carries the form parameters read
    // above. The raw body is therefore passed as content only for other content types, such as a
    // direct upload.
    if (!isContentTypeUrlEncoded(pRequest) && !isContentTypeMultipart(pRequest)) {
      vDialog.setParamStream(pRequest.getInputStream());
    }
  }
}
