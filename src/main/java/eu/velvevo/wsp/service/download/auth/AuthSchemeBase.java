package eu.velvevo.wsp.service.download.auth;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe de base des authentifications dans les url
 */
public abstract class AuthSchemeBase implements IAuthScheme {
  protected Pattern fUrlPattern;

  @Override
  public boolean matches(URL pUrl) {
    // find() means the pattern can match any part of the full url, not necessarily the whole url,
    // but when the url has a host, the match must overlap that host.
    Matcher vMatcher = fUrlPattern.matcher(pUrl.toExternalForm());
    String vAuthority = pUrl.getAuthority();
    if (vAuthority == null || vAuthority.isEmpty()) return vMatcher.find();
    String vUserInfo = pUrl.getUserInfo();
    int vHostStart = pUrl.getProtocol().length() + 3 + (vUserInfo != null ? vUserInfo.length() + 1 : 0);
    int vHostEnd = vHostStart + pUrl.getHost().length();
    while (vMatcher.find()) {
      if (vMatcher.start() < vHostEnd && vMatcher.end() > vHostStart) return true;
    }
    return false;
  }
}
