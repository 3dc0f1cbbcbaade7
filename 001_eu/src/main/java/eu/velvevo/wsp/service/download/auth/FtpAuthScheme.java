package eu.velvevo.wsp.service.download.auth;

import eu.velvevo.commons.util.lang.ScException;

import java.net.URL;
import java.net.URLConnection;

/**
 * Authentification au serveur ftp pour un download
 */
public class FtpAuthScheme extends AuthSchemeBase {

  protected String fAccount;
  protected String fPassword;

  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    URL vUrl = pConn.getURL();
    StringBuilder vUrlBuilder = new StringBuilder();
    vUrlBuilder.append(vUrl.getProtocol()).append("://").append(fAccount).append(':').append(fPassword).append('@').append(vUrl.getAuthority()).append(vUrl.getPath());

    try {
      URL vAuthUrl = new URL(vUrlBuilder.toString());
      // A new connection is returned, so settings made on pConn beforehand are not carried over.
      return vAuthUrl.openConnection();
    }  catch (Exception e) {
      // Malformed url and I/O failures are rethrown unchecked.
      throw new ScException(e);
    }
  }
}
