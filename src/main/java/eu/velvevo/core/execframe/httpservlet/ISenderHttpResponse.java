package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Emetteur du résultat d'un dialogue dans une réponse http.
 */
public interface ISenderHttpResponse {

  /**
   * Writes the result of a finished dialog into the response.
   */
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
}
