/*
 * Configures the universe's user manager from an XML section through SAX callbacks. The root
 * element either reuses an existing UserOdbMgr or creates one on the named OrientDB driver, and
 * registers it with the universe. defaultUser and forcedUser children are turned into property
 * maps and passed to the manager, and authMethod children build an auth method through a loader
 * class named in their type attribute. Closing the root element calls endInit, after all children
 * have been handed over.
 */
package eu.velvevo.userodb;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class UserOdbMgrLoader extends UniverseSubLoaderBase {
  
  /**
   * Splits list attributes on whitespace runs, for example "admin   editors" into the two names
   * admin and editors.
   */
  protected Pattern sSplitList = Pattern.compile("\\s+");
  protected UserOdbMgr fCurrentUserMgr = null;
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) { // Le premier startElement correspond à la racine et contient les attributs à initialiser :
      String vOdbDriverName = pAttributes.getValue("orientDbDriver");
      IUserMgr vUserMger = fUniverse.getUserMgr();
      // Si c'est déjà un UserOdbMgr on le réutilise, sinon on le crée;
      fCurrentUserMgr = (vUserMger != null && vUserMger instanceof UserOdbMgr) 
          ? (UserOdbMgr)vUserMger 
          : new UserOdbMgr(fUniverse, DbDriverProvider.getDbDriver(vOdbDriverName));
      fUniverse.wSetUserMgr(fCurrentUserMgr);
    } else if (pLocalName == "defaultUser" || pLocalName == "forcedUser") {
      // On utilise le mécanisme générique json pour loader les propriétés
      String vAccount = pAttributes.getValue("account");
      // A key is added only when its attribute is present, so the manager can tell an absent
      // property from an empty one.
      Map<String, Object> vProps = new HashMap<String, Object>();
      addString("userType", vProps, pAttributes);
      addString("lastName", vProps, pAttributes);
      addString("firstName", vProps, pAttributes);
      addString("email", vProps, pAttributes);
      addString("authMethod", vProps, pAttributes);
      addString("password", vProps, pAttributes);
      addString("groupName", vProps, pAttributes);
      addBoolean("isSuperAdmin", vProps, pAttributes);
      addList("groups", vProps, pAttributes);
      addList("grantedRoles", vProps, pAttributes);
      addList("refusedRoles", vProps, pAttributes);
      String vOtherProps = pAttributes.getValue("otherProps");
      if (vOtherProps != null && vOtherProps.length() > 0) {
        // Merged last, so a JSON key here replaces the attribute of the same name, for example a
        // lastName in otherProps overrides the lastName attribute.
        vProps.putAll((Map<String, Object>) new JsonParser().parseValue(vOtherProps));
      }
      if (pLocalName == "defaultUser") {
        fCurrentUserMgr.addDefaultUser(vAccount, vProps);            
      } else {
        fCurrentUserMgr.addForcedUser(vAccount, vProps);
      }
    } else if (pLocalName == "authMethod") {
      String vType = pAttributes.getValue("type");
      @SuppressWarnings("unchecked")
      Class<IObjectLoader<IAuthMethod>> vClass = (Class<IObjectLoader<IAuthMethod>>) Class.forName(vType);
      IObjectLoader<IAuthMethod> vSubLoader = vClass.newInstance();
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fCurrentUserMgr.addAuthMethod(vSubLoader.getLoadedObject());
    } else {
      // False reports that this element is not handled by this loader.
      return false;
    }
    return true;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(isRootElt()) {
      // Runs once, when the root element closes, after every user and auth method has been added.
      fCurrentUserMgr.endInit();
    }
  }

  protected void addString(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null) {
      pProps.put(pKey, vValue);
    }    
  }  
  
  protected void addList(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    // Empty values are skipped; a value with leading whitespace yields an empty first token.
    if (vValue != null && vValue.length() > 0) {
      pProps.put(pKey, Arrays.asList(sSplitList.split(vValue)));
    }    
  }

  protected void addBoolean(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null) {
      // Any value other than "true" (in any letter case) is stored as false.
      pProps.put(pKey, Boolean.parseBoolean(vValue));
    }    
  }
  
}
