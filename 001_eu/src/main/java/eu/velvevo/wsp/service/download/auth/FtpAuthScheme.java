package eu.velvevo.wsp.service.download.auth;

import eu.velvevo.commons.util.lang.ScException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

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
    vUrlBuilder.append(vUrl.getProtocol()).append("://").append(encodeUserInfo(fAccount)).append(':').append(encodeUserInfo(fPassword)).append('@').append(vUrl.getAuthority()).append(vUrl.getPath());

    try {
      URL vAuthUrl = new URL(vUrlBuilder.toString());
      // A new connection is returned, so settings made on pConn beforehand are not carried over.
      return vAuthUrl.openConnection();
    }  catch (Exception e) {
      // Malformed url and I/O failures are rethrown unchecked.
      throw new ScException(e);
    }
  }

  private static String encodeUserInfo(String pValue) {
    try {
      return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new ScException(e);
    }
  }
}
