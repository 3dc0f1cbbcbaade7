/*
 * Writes the reply of the workspace task service, choosing its form from the dialog's action code
 * and the request's format and fields parameters. GetTasks and FindTasks send their tasks either
 * as a JSON array of field objects or, for exactly one task, as its raw content through a
 * WResultatGet. Other actions answer with one task's fields, or with an empty body when the dialog
 * has no task. Field values come from an IFieldsCollector built from the fields parameter and
 * filled by SrcFeatureFields, and writeFields turns that collector into a JSON object.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wsptask.SvcWspTaskDialog;

import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspTaskSender extends SenderHttpResponseBase {

  /**
   * Field keys used whenever the request has no fields parameter; since the field is public and
   * static, assigning it changes every later reply.
   */
  public static String sDefaultFieldKeys = "basis*item";
  protected static Pattern sTargetSeparator = Pattern.compile(";");


  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;

    String vCdAction = vDialog.getCdAction();
    if (vCdAction.equals("GetTasks") || vCdAction.equals("FindTasks")) {
      // The error check comes before the format is read, so an error gives a 500 whatever format
      // was asked for.
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
        return;
      }

      List<ISrcTask> vTasks = vDialog.getTasks();
      String vFormat = pReq.getParameter("format");
      // Formats are matched case-sensitively: a missing format means JSON, while format=json falls
      // through to the unknown-format branch.
      if (vFormat == null || vFormat.equals("JSON")) {
        hSetContentType(pResp, "text/plain; charset=UTF-8");
        Writer vWriter = hGetWriterUTF8(pResp);
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        try {
          String vFieldKeys = pReq.getParameter("fields");
          if (vFieldKeys == null)
            vFieldKeys = sDefaultFieldKeys;
          // One collector serves every task; resetDatas clears the previous task's values before
          // each fill.
          IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);

          vJsonWriter.startArray();
          for (ISrcTask vTask : vTasks) {
            try {
              vFields.resetDatas();
              SrcFeatureFields.fillFields(vTask, vFields);
              writeFields(vTask, vFields, vJsonWriter);
            } catch (Exception vException) {
              LogMgr.publishException(vException, "Build srcFields failed for task : " + vTask.getActId());
            }
          }
          vJsonWriter.endArray();
        } finally {
          vWriter.close();
        }
      } else if (vFormat.equals("stream") || vFormat.equals("download")) {
        // Raw content needs exactly one task: zero or several send a 500 with the dialog's error,
        // which the check above found null.
        ISrcTask vTask = vTasks.size() == 1 ? vTasks.get(0) : null;
        if (vTask == null) {
          sendError500(vDialog.getError(), pResp);
          return;
        }

        WResultatGet vResult = new WResultatGet();
        vResult.hSetStream(SrcFeatureStreams.wrapSrcAsBlob(vTask));
        vResult.hSetContentType(vTask.getContentType());
        vResult.hSetLength(vTask.getContentSize());
        vResult.hSetLastModifDate(vTask.getLastModif());
        // The download name is set only for format=download, so format=stream sends the same
        // bytes, type, length and date without it.
        if (vFormat.equals("download")) {
          vResult.hSetDownloadNameFile(vTask.getContentName());
        }
        vResult.sendDialogResult(vDialog, pReq, pResp);

      } else {
        // An unknown format is logged as a warning and answered with a 500 that carries no error
        // object.
        LogMgr.publishException("Format unknown : " + vFormat, ILogMsg.LogType.Warning);
        sendError500(null, pResp);
      }
    } else {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else if (vDialog.getTask() != null) {
        ISrcTask vTask = vDialog.getTask();
        hSetContentType(pResp, "text/plain; charset=UTF-8");
        Writer vWriter = hGetWriterUTF8(pResp);
        try {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          String vFieldKeys = pReq.getParameter("fields");
          if (vFieldKeys == null)
            vFieldKeys = sDefaultFieldKeys;
          IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          SrcFeatureFields.fillFields(vTask, vFields);
          writeFields(vTask, vFields, vJsonWriter);
        } finally {
          vWriter.close();
        }
      } else {
        // With no error and no task, an empty text/plain body of length 0 is sent.
        pResp.setContentType("text/plain");
        pResp.setContentLength(0);
      }
    }
  }


  protected void writeFields(ISrcTask pTask, IFieldsCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.startObject();
    pFields.startIterate();
    // Keys come in the collector's order until nextDataKey returns null, and null values are left
    // out, so title x with an empty size gives {"title":"x"}.
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    pJsonWriter.endObject();
  }

}
