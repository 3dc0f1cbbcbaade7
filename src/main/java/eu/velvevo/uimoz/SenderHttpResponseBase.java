package eu.velvevo.uimoz;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Classe pour envoyer au client le résultat d'un traitement.
 */
public abstract class SenderHttpResponseBase implements ISenderHttpResponse {

  /**
   * Pack par défaut des pages xdt
   */
  public static String sDefaultPack = "scenariWsp_default";

  /**
   * Modèle xdt par défaut
   */
  public static String sDefaultModel = "default";
  /**
   * Modèle du message html d'erreur s'il n'y à pas de page web associée affiché pour un item null.
   */
  public static String sModelItemNull = "itemNull";
  /**
   * Encodage des urls
   */
  public static String sUrlEncoding = "UTF-8";
  /**
   * Quelques constantes...
   */
  public static final String CONTENTTYPE_XML_UTF8 = "text/xml; charset=UTF-8";
  public static final String CONTENTTYPE_XML_ISO88591 = "text/xml; charset=ISO-8859-1";
  public static final String CONTENTTYPE_TEXT_UTF8 = "text/plain; charset=UTF-8";
  public static final String CONTENTTYPE_XHTML_UTF8 = "text/xhtml; charset=UTF-8";

  /**
   * Appel principal d'envoi du résultat au client, avec vérifications des éventuelles SocketException.
   */
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      // No-cache headers are set before the subclass writes, since headers cannot change once the
      // response is committed.
      ServletBase.setHeaderNoCache(pResponse);
      xSendDialogResult(pDialog, pRequest, pResponse);
    } catch (SocketException e) {
      // Quand la SocketException n'est pas enveloppée elle est remontée ici telle quelle ... on ne la trace pas.
      LogMgr.removeException(e);
    } catch (Exception e) {
      // Only a direct cause is checked, so a SocketException nested deeper is rethrown like any
      // other error. Socket errors are removed from the log instead of being reported.
      if ((e.getCause() != null) && (e.getCause() instanceof SocketException)) {
        // La SocketException est enveloppée, on ne la trace pas ...
        LogMgr.removeException(e);
      } else {
        throw LogMgr.addMessage(e, "Send result failed : " + this.getClass().getName());
      }
    }
  }

  /**
   * Positionne le header ContentType avec l'un des ContentType disponible.
   */
  public static void hSetContentType(HttpServletResponse pResp, String pContentType) {
    pResp.setContentType(pContentType);
  }

  public static IXmlWriter hGetXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    // Always encodes as UTF-8 whatever the response's declared charset, so set a matching content
    // type first, as sendError500 does.
    IXmlWriter vW = new XmlWriterAppendable(new OutputStreamWriter(pResp.getOutputStream(), "UTF-8"));
    if (pWriteHeader) {
      vW.writeHeaderXml("UTF-8");
    }
    return vW;
  }

  public static Writer hGetWriterUTF8(HttpServletResponse pResp) throws Exception {
    return new OutputStreamWriter(pResp.getOutputStream(), "UTF-8");
  }

  /** Same as hGetXmlWriterUTF8 (name used by the senders of eu.velvevo.uimoz.services). */
  public static IXmlWriter getXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    return hGetXmlWriterUTF8(pResp, pWriteHeader);
  }

  /** Same as hGetWriterUTF8 (name used by the senders of eu.velvevo.uimoz.services). */
  public static Writer getWriterUTF8(HttpServletResponse pResp) throws Exception {
    return hGetWriterUTF8(pResp);
  }

  public static HModuleXul hGetModuleXul(IItemType pItemType) throws Exception {
    // A null item type, a missing "system.xul" module or a module of another class all give null.
    IHModule vModule = pItemType != null ? pItemType.getModule("system.xul") : null;
    if ((vModule == null) || !(vModule instanceof HModuleXul)) {
      return null;
    } else {
      return (HModuleXul) vModule;
    }
  }

  /**
   * Method de conversion d'une chaine en une chaine utilisable dans un ficher JS.
   */
  public static final void hWriteJsString(String pString, Writer pWriter) throws Exception {
    // Null writes nothing. The output carries no surrounding quotes; both quote kinds are escaped,
    // so either delimiter works.
    if (pString == null) {
      return;
    }
    for (int i = 0; i < pString.length(); i++) {
      char vCar = pString.charAt(i);
      switch (vCar) {
      case '\t':
        pWriter.write("\\t");
        break;
      // Carriage returns are dropped, so a CR LF pair becomes the single escape \n.
      case '\r':
        break;
      case '\n':
        pWriter.write("\\n");
        break;
      case '\\':
        pWriter.write("\\\\");
        break;
      case '"':
        pWriter.write("\\\"");
        break;
      case '\'':
        pWriter.write("\\\'");
        break;
      default:
        pWriter.write(vCar);
      }
    }
  }

  /**
   * Méthode utilisée pour spécifier le résultat d'un traitement (ex. envoie de m sous forme d'XML, de page de contrôle contenu...)
   */
  protected abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

  /**
   * Envoi d'une erreur 500 avec envoi d'un ILogMsg optionnel (sous forme XML)
   */
  protected void sendError500(ILogMsg pMsgError, HttpServletResponse pResp) throws Exception {
    // The status is set before any body is written. With no message the body stays empty.
    pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    if (pMsgError != null) {
      // Halt messages are still sent to the client but not published to the log.
      if (pMsgError.getMsgType() != ILogMsg.LogType.Halt) {
        LogMgr.publishMessage(pMsgError);
      }
      hSetContentType(pResp, CONTENTTYPE_XML_UTF8);
      IXmlWriter vXmlWriter = hGetXmlWriterUTF8(pResp, true);
      try {
        pMsgError.writeAsXmlFormat(vXmlWriter, true);
      } finally {
        // Closed even when writing the message fails.
        vXmlWriter.close();
      }
    }
  }

  /**
   * Envoi d'une message spécifique avec un code d'erreur particulier
   * 
   * @param pStatusCode Code d'erreur (ex. HttpServletResponse.SC_CONFLICT)
   * @param pMsg IlogMsg message
   * @param pResp HttpServletResponse
   */
  protected void sendMsgWithStatus(int pStatusCode, ILogMsg pMsg, HttpServletResponse pResp) throws Exception {
    // Same flow as sendError500, with a status chosen by the caller.
    pResp.setStatus(pStatusCode);
    if (pMsg != null) {
      if (pMsg.getMsgType() != ILogMsg.LogType.Halt) {
        LogMgr.publishMessage(pMsg);
      }
      hSetContentType(pResp, CONTENTTYPE_XML_UTF8);
      IXmlWriter vXmlWriter = hGetXmlWriterUTF8(pResp, true);
      try {
        pMsg.writeAsXmlFormat(vXmlWriter, true);
      } finally {
        vXmlWriter.close();
      }
    }
  }

}
