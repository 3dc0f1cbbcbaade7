/*
 * Turns the result of a task dialog into an HTTP response. GetTasks and FindTasks write every task
 * as a JSON object in an array, or stream the content of exactly one task with the stream and
 * download formats. For other actions an error gives 500, a single task gives one JSON object, and
 * otherwise the reply is empty. In each JSON case a collector built from the "fields" parameter,
 * or from the default keys, is filled per task and written as a flat object.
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

public class SvcWspTaskSender extends SenderHttpResponseBase
{

  
  /**
   * Conf d'utilisation des FieldsCollectors par défaut pour SrcFieldsFeature... Utilisable si non précisée dans QueryString
   */
  public static String sDefaultFieldKeys = "basis*item";
  
  /**
   * Séparateurs pour les uries servant pour les targets dans le dialog getSrc
   */
  protected static Pattern sTargetSeparator = Pattern.compile(";");
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception
  {
    SvcWspTaskDialog vDialog = (SvcWspTaskDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if(vCdAction.equals("GetTasks") || vCdAction.equals("FindTasks"))
    {
      if(vDialog.getError() != null)
      {
        sendError500(vDialog.getError(), pResp);
      }
      else
      {
        List<ISrcTask> vTasks = vDialog.getTasks();
        String vFormat = pReq.getParameter("format");
        // A missing format means JSON; any value other than JSON, stream or download logs a
        // warning and answers 500.
        if(vFormat == null || vFormat.equals("JSON"))
        {
          hSetContentType(pResp, "text/plain; charset=UTF-8");
          Writer vWriter = hGetWriterUTF8(pResp);
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          try
          {
            String vFieldKeys = pReq.getParameter("fields");
            if(vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
            IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            
            vJsonWriter.startArray();
            for(ISrcTask vTask: vTasks)
            {
              // The one collector is reset before each task so values from the previous task do
              // not carry over.
              vFields.resetDatas();
              SrcFeatureFields.fillFields(vTask, vFields);
              writeFields(vTask, vFields, vJsonWriter);
            }
            vJsonWriter.endArray();
          }
          finally
          {
            vWriter.close();
          }
        }
        else if(vFormat.equals("stream") || vFormat.equals("download"))
        {
          // Streaming needs exactly one task: for example, zero or two tasks both answer 500.
          ISrcTask vTask = vTasks.size() == 1 ? vTasks.get(0) : null;
          if(vTask == null)
          {
            // The dialog's error is known to be null in this branch, so null is what gets passed.
            sendError500(vDialog.getError(), pResp);
          }
          else
          {
            WResultatGet vResult = new WResultatGet();
            vResult.hSetStream(SrcFeatureStreams.wrapSrcAsBlob(vTask));
            // Type, size and date come from the task itself, with no MIME lookup.
            vResult.hSetContentType(vTask.getContentType());
            vResult.hSetLength(vTask.getContentSize());
            vResult.hSetLastModifDate(vTask.getLastModif());
            if(vFormat.equals("download"))
            {
              vResult.hSetDownloadNameFile(vTask.getContentName());
            }
            vResult.sendDialogResult(vDialog, pReq, pResp);
          }
        }
        else
        {
          LogMgr.publishException("Format unknown : "+vFormat, ILogMsg.LogType.Warning);
          sendError500(null, pResp);
        }
      }
    }
    else if(vDialog.getError() != null)
    {
      sendError500(vDialog.getError(), pResp);
    }
    else if(vDialog.getTask() != null)
    {
      ISrcTask vTask = vDialog.getTask();
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vWriter = hGetWriterUTF8(pResp);
      try
      {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        String vFieldKeys = pReq.getParameter("fields");
        if(vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
        IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
        
        // The collector is new here, so no reset is needed before filling it.
        SrcFeatureFields.fillFields(vTask, vFields);
        writeFields(vTask, vFields, vJsonWriter);
      }
      finally
      {
        vWriter.close();
      }
    }
    else
    {
      //Ici on n'a pas grand chose à retourner... juste un status 200...
      pResp.setContentType("text/plain");
      // Nothing is written and no status is set here.
      pResp.setContentLength(0);
    }
  }
  
  /**
   * Writes one flat JSON object of the task's non-null fields, in the order the collector returns
   * them, with no child entries.
   */
  protected void writeFields(ISrcTask pTask, IFieldsCollector pFields, IJsonSerializer pJsonWriter) throws Exception
  {
    pJsonWriter.startObject();
    // fields recus en param...
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey())
    {
      Object vValue = pFields.getData(vKey);
      if(vValue != null)
      {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    pJsonWriter.endObject();
  }
}
