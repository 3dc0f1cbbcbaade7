/*
 * Keeps schemes that supply credentials directly and answers the JVM's password requests with the
 * account and password of the first scheme whose pattern matches the requesting URL.
 */
package eu.velvevo.wsp.service.download.auth;

import java.net.PasswordAuthentication;
import java.util.ArrayList;

public class Authenticator extends java.net.Authenticator {
  protected ArrayList<IAuthenticatorScheme> fAuthSchemes = new ArrayList<IAuthenticatorScheme>();
  /**
   * Declared before the static block, so it already exists when setDefault installs it as the JVM
   * default.
   */
  protected static Authenticator sInstance = new Authenticator();
  
  static {
    setDefault(getInstance());
  }
  
  public static Authenticator getInstance() {
    return sInstance;
  }

  public void addAuthScheme(IAuthenticatorScheme pAuthScheme) {
    if (!fAuthSchemes.contains(pAuthScheme)) {
      fAuthSchemes.add(pAuthScheme);
    }
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    // Checked in insertion order; when none matches, null means no credentials are given.
    for(IAuthenticatorScheme vAuthScheme : fAuthSchemes) {
      if(vAuthScheme.matches(getRequestingURL())) {
        return new PasswordAuthentication(vAuthScheme.getAccount(), vAuthScheme.getPassword().toCharArray());
      }
    }
    return null;
  }
}
