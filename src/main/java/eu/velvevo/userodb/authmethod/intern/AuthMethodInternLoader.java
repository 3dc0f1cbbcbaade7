/*
 * Builds an AuthMethodIntern from the root element of an XML fragment: its code attribute names
 * the method, and the optional encryptPasswordSalt attribute configures digest salting. Child
 * elements are not handled.
 */
package eu.velvevo.userodb.authmethod.intern;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import org.xml.sax.Attributes;

public class AuthMethodInternLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodIntern fAuthMethod = null;
  
  @Override
  public AuthMethodIntern getLoadedObject() {
    return fAuthMethod;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    final boolean vResult = true;
    if(isRootElt()) {
      fAuthMethod = new AuthMethodIntern(pAttributes.getValue("code"));
      String vEncrypt = pAttributes.getValue("encryptPasswordSalt");
      // Without this attribute, passwords are digested unsalted.
      if(vEncrypt != null) {  
        fAuthMethod.setEncryptPasswordSalt(vEncrypt);
      }
    } else {
      return false;
    }
    
    return vResult;
  }

}
