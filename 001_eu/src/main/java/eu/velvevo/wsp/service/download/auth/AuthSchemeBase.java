package eu.velvevo.wsp.service.download.auth;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * Classe de base des authentifications dans les url
 */
public abstract class AuthSchemeBase implements IAuthScheme {
  protected Pattern fUrlPattern;

  @Override
  public boolean matches(URL pUrl) {
    // find() means the pattern can match any part of the full url, not necessarily the whole url.
    return fUrlPattern.matcher(pUrl.toExternalForm()).find();
  }
}
