/*
 * Reports a generation dialog as a small JSON object, or as a 500 when the dialog holds an error.
 * The status value is the code that GeneratorStatic derives from the dialog's generation status.
 * destUri is added only when the dialog has a destination node.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat du service de génération (GetGenInfo, Generate) en JSON : {"status":"ok","destUri":"..."} (status : code de
 * GeneratorStatic.getGenStatusDest), l'erreur en 500.
 */
public class SvcWspGenSender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    // The JSON body is sent with the UTF-8 text content type constant, not a JSON content type.
    pResp.setContentType(CONTENTTYPE_TEXT_UTF8);
    Writer vWriter = getWriterUTF8(pResp);
    try {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      vJson.key("status").valString(GeneratorStatic.getGenStatusDest(vDialog.getGenStatus()));
      ISrcNode vDest = vDialog.getDestNode();
      // Without a destination node the destUri key is left out entirely rather than written as
      // null.
      if (vDest != null) vJson.key("destUri").valString(vDest.getSrcUri());
      vJson.endObject();
    } finally {
      // Closing in finally ends the response even when serialization throws.
      vWriter.close();
    }
  }
}
