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
    Matcher lMatcher = fUrlPattern.matcher(pUrl.toExternalForm());
    String lAuthority = pUrl.getAuthority();
    if (lAuthority == null || lAuthority.isEmpty()) return lMatcher.find();
    String lUserInfo = pUrl.getUserInfo();
    int lHostStart = pUrl.getProtocol().length() + 3 + (lUserInfo != null ? lUserInfo.length() + 1 : 0);
    int lHostEnd = lHostStart + pUrl.getHost().length();
    while (lMatcher.find()) {
      if (lMatcher.start() < lHostEnd && lMatcher.end() > lHostStart) return true;
    }
    return false;
  }
}
