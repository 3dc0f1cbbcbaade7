package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Base des lecteurs de paramètres d'une requête http : par défaut, le connecteur lit lui-même les
 * paramètres "cdaction" et "param" avant d'appeler initDialogFromServlet().
 */
public abstract class ReaderParamsBase implements IReaderHttpRequest {

  /**
   * @return false : cdaction et param sont lus par le connecteur.
   */
  @Override
  public boolean isInitFromServletFullyHandled() {
    return false;
  }

  /**
   * @return true si le corps de la requête est un formulaire (application/x-www-form-urlencoded).
   */
  public static boolean isContentTypeUrlEncoded(HttpServletRequest pRequest) {
    String vType = pRequest.getContentType();
    // The match ignores case and checks only the prefix, so a value followed by "; charset=UTF-8"
    // still matches. A request with no content type is neither kind.
    return vType != null && vType.toLowerCase().startsWith("application/x-www-form-urlencoded");
  }

  /**
   * @return true si le corps de la requête est en plusieurs parties (multipart/...).
   */
  public static boolean isContentTypeMultipart(HttpServletRequest pRequest) {
    String vType = pRequest.getContentType();
    // Any multipart subtype matches, e.g. multipart/form-data.
    return vType != null && vType.toLowerCase().startsWith("multipart/");
  }
}
