/*
 * Writes the result of a version dialog. A dialog error becomes a 500, and any action other than
 * List gets an empty 200 text response. List gets a JSON object holding the live node's fields and
 * an array with the fields of each version. The field keys come from the request's fields
 * parameter, or from the default list when that parameter is absent. One collector built from
 * those keys is reused by writeFields for every node.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.version.SvcVersionDialog;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat du service des versions (JSON) : List répond {"liveNode":{champs}, "versions":[{champs}...]}, Create une réponse
 * vide. Les champs sont ceux du paramètre fields (par défaut {@link #sDefaultFieldKeys}).
 */
public class SvcVersionsSender extends SenderHttpResponseBase {

  /**
   * Star-separated field keys handed to FieldsCollectorBuilder when the request has no fields
   * parameter. The field is public and not final, so a change here affects every later List
   * response.
   */
  public static String sDefaultFieldKeys = "srcUri*srcDt*versLabel*versDt*versBy*versComment";

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcVersionDialog vDialog = (SvcVersionDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    if (!SvcVersionDialog.CDACTION_List.equals(vDialog.getCdAction())) {
      pResp.setStatus(200);
      pResp.setContentType("text/plain");
      pResp.setContentLength(0);
      return;
    }
    String vFieldKeys = pReq.getParameter("fields");
    if (vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      vJsonWriter.startObject();
      vJsonWriter.key("liveNode");
      // writeFields writes JSON null for a missing live node, so the liveNode key is always
      // present in a List response.
      writeFields(vDialog.getSrcNode(), vFields, vJsonWriter);
      vJsonWriter.key("versions").startArray();
      List<ISrcNode> vVersions = vDialog.getVersions();
      // A null version list still yields an empty versions array.
      if (vVersions != null) {
        for (ISrcNode vVersion : vVersions) writeFields(vVersion, vFields, vJsonWriter);
      }
      vJsonWriter.endArray();
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }
  }

  /**
   * Writes one node as a JSON object of its collected fields, or as null when the node is null.
   * The shared collector is reset before each fill so that values from the previously written node
   * do not carry over.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    if (pNode == null) {
      pJsonWriter.valNull();
      return;
    }
    pFields.resetDatas();
    SrcFeatureFields.fillFields(pNode, pFields);
    pJsonWriter.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      // Fields with a null value are skipped, so a key appears only for nodes that have a value
      // for it.
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    pJsonWriter.endObject();
  }
}
