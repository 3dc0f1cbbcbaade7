package eu.velvevo.uimoz.agents;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page résultat d'un dialogue d'agent qui se calcule (IAgentComputor) : la valeur calculée pour ce dialogue, le paramètre
 * du dialogue étant les arguments du calcul (texte). Déclarée par la classe de composant de l'univers
 * (&lt;pageresultat code="action" coderesultat="code de cet émetteur"/&gt;).
 */
public class AgtComputorSender extends SenderHttpResponseBase {

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Both a non-agent dialog and an agent that does not compute get a 500 with a message rather
    // than an exception.
    Object vAgent = pDialog instanceof IAgtDialog ? ((IAgtDialog) pDialog).getAgent() : null;
    if (!(vAgent instanceof IAgentComputor)) {
      sendError500(new LogMsg("Dialog %s has no computing agent.", pDialog), pResp);
      return;
    }
    String vValue;
    try {
      vValue = ((IAgentComputor) vAgent).computeAsString(pDialog, pDialog.getParam());
    } catch (Exception e) {
      // A failed computation becomes a 500 carrying its message. Nothing is rethrown to the
      // caller.
      sendError500(LogMgr.getMessage(e), pResp);
      return;
    }
    hSetContentType(pResp, CONTENTTYPE_TEXT_UTF8);
    Writer vWriter = getWriterUTF8(pResp);
    try {
      // A null value gives an empty text body.
      if (vValue != null) vWriter.write(vValue);
    } finally {
      vWriter.close();
    }
  }
}
