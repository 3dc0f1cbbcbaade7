/*
 * Serializes the result of a history dialog as JSON. An error, or a missing live node or history
 * list, becomes a 500 reply. Without a "fields" parameter, only a RestoreFromTrash action produces
 * a body, holding the restored node's srcUri or null. With the parameter, the live, restored and
 * history nodes are each filled through one fields collector built from it and written as JSON
 * objects by fillFields. The writer is closed in a finally block on every path past the checks.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.history.SvcHistoryDialog;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcHistorySender extends SenderHttpResponseBase {

  @Override public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;

    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }

    ISrcNode vSrcLive = vDialog.getSrcNodeLive();
    List<ISrcNode> vSrcTrashed = vDialog.getSrcNodes();

    if (vSrcLive == null || vSrcTrashed == null) {
      sendError500(new LogMsg("Sources not found."), pResp);
      return;
    }

    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      // Keys of the fields to fill
      String vFieldKeys = pReq.getParameter("fields");
      // When fields is absent and the action is not RestoreFromTrash, nothing is written and the
      // body stays empty.
      if (vFieldKeys == null) {
        if (vDialog.getCdAction().equals("RestoreFromTrash")) {
          ISrcNode vSrcRestored = vDialog.getSrcNodeRestored();

          vJsonWriter.startObject();
          if (vSrcRestored != null) {
            vJsonWriter.key("restoredNode").startObject();
            vJsonWriter.key("srcUri").valString(vSrcRestored.getSrcUri());
            vJsonWriter.endObject();
          } else {
            vJsonWriter.key("restoredNode");
            vJsonWriter.valNull();
          }
          vJsonWriter.endObject();
        }
      } else {
        IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
        vJsonWriter.startObject();
        vJsonWriter.key("liveNode");
        // The same collector is reused for every node, so it is reset before each fill.
        vFields.resetDatas();
        SrcFeatureFields.fillFields(vSrcLive, vFields);
        fillFields(vFields, vJsonWriter);

        // The restoredNode key sits between liveNode and histNodes and is written only for
        // RestoreFromTrash; a null restored node is written as JSON null.
        if (vDialog.getCdAction().equals("RestoreFromTrash")) {
          ISrcNode vSrcRestored = vDialog.getSrcNodeRestored();
          vJsonWriter.key("restoredNode");
          if (vSrcRestored != null) {
            vFields.resetDatas();
            SrcFeatureFields.fillFields(vSrcRestored, vFields);
            fillFields(vFields, vJsonWriter);
          } else {
            vJsonWriter.valNull();
          }
        }

        vJsonWriter.key("histNodes");
        vJsonWriter.startArray();

        for (int i = 0; i < vSrcTrashed.size(); i++) {
          ISrcNode vSrcNode = vSrcTrashed.get(i);
          vFields.resetDatas();
          SrcFeatureFields.fillFields(vSrcNode, vFields);
          fillFields(vFields, vJsonWriter);
        }
        vJsonWriter.endArray();
        vJsonWriter.endObject();
      }
    } finally {
      vWriter.close();
    }
  }

  /**
   * Writes one JSON object from the collector's current data. It iterates keys until nextDataKey
   * returns null and skips keys whose value is null, so a field without a value is left out rather
   * than written as null.
   */
  protected void fillFields(IDatasCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.startObject();
    String vKey;
    Object vValue;
    pFields.startIterate();
    for (vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    pJsonWriter.endObject();
  }
}
