/*
 * Puts the account and password into the user-info part of the URL and opens a new connection on
 * that URL, so the credentials travel inside the URL itself.
 */
package eu.velvevo.wsp.service.download.auth;

import com.velvevo.s.fw.utils.HUrl;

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

    try {
      vUrlBuilder.append(vUrl.getProtocol()).append("://").append(HUrl.hEncodeParam(fAccount, HUrl.URLENCODING_UTF8)).append(':').append(HUrl.hEncodeParam(fPassword, HUrl.URLENCODING_UTF8)).append('@').append(vUrl.getAuthority()).append(vUrl.getPath());
      URL vAuthUrl = new URL(vUrlBuilder.toString());
      return vAuthUrl.openConnection();
    }  catch (Exception e) {
      // Checked exceptions are wrapped because the interface method declares none.
      throw new ScException(e);
    }
  }
}
