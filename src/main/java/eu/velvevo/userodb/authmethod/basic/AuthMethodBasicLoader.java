/*
 * Builds an AuthMethodBasic from an XML fragment handed over by the SAX fragment framework. The
 * root element creates the instance from its code attribute, so it must come before the child
 * elements, which configure that instance. The remote element sets the URL and an optional charset
 * and accepted response code. refreshInterval and userSessionTimeOut take seconds and store
 * milliseconds. Each transformAccount element adds a regex rewrite in document order.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class AuthMethodBasicLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod>{

  protected AuthMethodBasic fAuthMethod = null;

  @Override
  public AuthMethodBasic getLoadedObject() {
    return fAuthMethod;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fAuthMethod  = new AuthMethodBasic(pAttributes.getValue("code"));
      
    } else if("remote" == pLocalName) {
      // A missing url attribute makes setUrl throw, and the exception leaves this handler.
      String vUrl = pAttributes.getValue("url");
      fAuthMethod.setUrl(vUrl);
      String vCharset = pAttributes.getValue("charset");
      if(vCharset != null) {
        fAuthMethod.setCharset(vCharset);
      }
      String vResponseCode = pAttributes.getValue("responseCodeOk");
      if(vResponseCode != null) {
        fAuthMethod.setResponseCodeOk(Integer.parseInt(vResponseCode));
      }
      
    } else if("refreshInterval" == pLocalName) {
      String vValue = pAttributes.getValue("second");
      // A missing or empty second attribute keeps the default; for example second="3600" stores
      // 3600000 ms.
      if(vValue != null && vValue.length() > 0) {
        fAuthMethod.setRefreshInterval(Long.parseLong(vValue) * 1000);
      }
    } else if("userSessionTimeOut" == pLocalName) {
      String vValue = pAttributes.getValue("second");
      if(vValue != null && vValue.length() > 0) {
        fAuthMethod.setUserSessionTimeout(Long.parseLong(vValue) * 1000);
      }
    } else if("transformAccount" == pLocalName) {
      String vPattern = pAttributes.getValue("pattern");
      String vReplaceBy = pAttributes.getValue("replaceBy");
      // The pattern is compiled at load time, so an invalid regex makes loading fail.
      fAuthMethod.addTransformAccount(Pattern.compile(vPattern), vReplaceBy);
    } else {
      // Element names not listed above are reported as not handled.
      return false;
    }
    return true;
  }
  
  
}
