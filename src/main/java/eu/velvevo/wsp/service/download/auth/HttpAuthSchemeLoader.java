/*
 * Builds an HttpAuthScheme from the authScheme element's urlPattern, account and password
 * attributes, throwing ScException when one is absent; other element names return false.
 */
package eu.velvevo.wsp.service.download.auth;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.service.download.SvcDownloadLoader;

import org.xml.sax.Attributes;

public class HttpAuthSchemeLoader extends AuthSchemeLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName.equals(SvcDownloadLoader.TAG_AUTHSCHEME)) {
      HttpAuthScheme vAuth = new HttpAuthScheme();
      // Must precede xSetUrlPattern, which stores the compiled pattern in fAuth.
      fAuth = vAuth;
      xSetUrlPattern(pAttributes);
      vAuth.fAccount = pAttributes.getValue("account");
      if(vAuth.fAccount == null) {
        throw new ScException("The attribute 'account' is mandatory");
      }
      vAuth.fPassword = pAttributes.getValue("password");
      // An empty password attribute is accepted; only its absence fails.
      if(vAuth.fPassword == null) {
        throw new ScException("The attribute 'password' is mandatory");
      }
      return true;
    }
    return false;
  }

}
