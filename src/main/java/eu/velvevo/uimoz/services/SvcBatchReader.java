/*
 * Fills a batch dialog from an HTTP request in one of three modes chosen by method and content
 * type. A PUT body, or a POST body that is not a form, becomes the task stream of an Execute
 * action. A multipart POST is parsed into task id, task stream and action fields. Any other
 * request reads the action and its data from ordinary parameters; the request itself is handed to
 * the dialog before any mode is chosen.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;

public class SvcBatchReader extends ReaderParamsBase {
   public static final String PARAM_TASKID    = "taskId";
   public static final String PARAM_TASK      = "task";

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      SvcBatchDialog vDialog = (SvcBatchDialog) pDialog;
      vDialog.setParamRequest(pRequest);
      // The raw-stream test runs before the multipart test, so any POST that is neither
      // URL-encoded nor multipart goes straight to Execute with its body as the task.
      String vMethod = pRequest.getMethod();
      // Traitement direct du stream							en PUT  ou en POST sans Content-Type application/x-www-form-urlencoded ou multipart/form-data
      if (vMethod.equals("PUT") || (vMethod.equals("POST") && !isContentTypeUrlEncoded(pRequest) && !isContentTypeMultipart(pRequest))) {
         vDialog.setCdAction("Execute");
         vDialog.setParamStream(pRequest.getInputStream());
      }
      // Traitement et décodage FORMulaire MULTIPART 		en POST avec Content-Type multipart/*
      else if ((vMethod.equals("POST")) && FileUploadBase.isMultipartContent(pRequest)) {
         // Fields are visited in parse order and each match calls a setter, so if a field name
         // repeats, the last occurrence wins.
         DiskFileUpload vFu = new DiskFileUpload();
         // Décodage de la requete
         List vFields = vFu.parseRequest(pRequest);
         // En lecture multipart
         for (int i = 0; i < vFields.size(); ++i) {
            FileItem vField = (FileItem) vFields.get(i);
            String vFieldName = vField.getFieldName();
            if (PARAM_TASKID.equals(vFieldName)) {
               vDialog.setParamTaskId(vField.getString());
            } else if (PARAM_TASK.equals(vFieldName)) {
               vDialog.setParamStream(vField.getInputStream());
            } else if ("cdaction".equals(vFieldName)) {
               pDialog.setCdAction(vField.getString().intern());
            }
         }
      }
      // FORMulaire URLENCODED ; GET ; POST sans MULTIPART
      else {
         String vCdAction = pRequest.getParameter("cdaction");
         if (vCdAction == null) {
            // A request with no cdaction parameter defaults to synchronous execution of the "task"
            // parameter.
            vCdAction = "ExecuteSynchronous";
         }
         if (vCdAction.equals("ExecuteSynchronous")) {
            vDialog.setCdAction("ExecuteSynchronous");
            vDialog.setParamStream(new StringReader(pRequest.getParameter(PARAM_TASK)));
         }
         else if (vCdAction.equals("Execute")) {
            // Execute and ExecuteSynchronous differ only in the action code set; both wrap the
            // "task" parameter text in a reader as the task stream.
            vDialog.setCdAction("Execute");
            vDialog.setParamStream(new StringReader(pRequest.getParameter(PARAM_TASK)));
         }
         else if (vCdAction.equals("GetStatus")) {
            vDialog.setCdAction("GetStatus");
            vDialog.setParamTaskId(pRequest.getParameter(PARAM_TASKID));
         }
         else if (vCdAction.equals("Close")) {
            vDialog.setCdAction("Close");
            vDialog.setParamTaskId(pRequest.getParameter(PARAM_TASKID));
         } else {
            // Any other action code is stored unchanged, and no further parameter is read for it.
            vDialog.setCdAction(vCdAction);
         }
      }
   }

   @Override
   public boolean isInitFromServletFullyHandled() {
      return true;
   }
}
