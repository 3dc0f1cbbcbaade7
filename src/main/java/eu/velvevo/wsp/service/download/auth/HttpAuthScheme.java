/*
 * Leaves the connection unchanged; its account and password reach a request only through
 * Authenticator, where the loader registers it as an IAuthenticatorScheme.
 */
package eu.velvevo.wsp.service.download.auth;

import java.net.URLConnection;

/**
 * Authentification au serveur http pour un download
 */
public class HttpAuthScheme extends AuthSchemeBase implements IAuthenticatorScheme {
  protected String fAccount;
  protected String fPassword;

  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    return pConn;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }
  
  @Override
  public String getPassword() {
    return fPassword;
  }
}
