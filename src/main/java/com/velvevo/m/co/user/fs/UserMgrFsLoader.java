/*
 * Builds a UserMgrFs from SAX events of the universe configuration. The root element creates the
 * manager from its anonymous flags and registers it on the universe. defaultUser and forcedUser
 * elements become property maps handed to it. A source element is passed to a generic
 * source-system loader, and when that element closes, the loader's result is attached to the
 * manager. The root element must come first, because the later handlers use fCurrentUserMgr.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.src.system.ISrcSystemLoader;
import com.velvevo.src.system.SrcSystemFactory;

import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Loader de UserMgrFs en fonction de la config de l'univers.
 */
public class UserMgrFsLoader extends UniverseSubLoaderBase {

  /**
   * Splits on runs of whitespace.
   */
  protected Pattern sSplitList = Pattern.compile("\\s+");

  protected UserMgrFs fCurrentUserMgr = null;

  protected ISrcSystemLoader fSrcSystemLoader;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vAnonymousAllowed = pAttributes.getValue("anonymousUserAllowed");
      String vAnonymousIsSuperAdmin = pAttributes.getValue("anonymousUserIsSuperAdmin");
      // Only the exact value "true" enables a flag; a missing attribute or any other value gives
      // false.
      fCurrentUserMgr = new UserMgrFs(fUniverse, vAnonymousAllowed == null ? false : vAnonymousAllowed.equals("true"), vAnonymousIsSuperAdmin == null ? false
          : vAnonymousIsSuperAdmin.equals("true"));
      fUniverse.wSetUserMgr(fCurrentUserMgr);
    } else if (pLocalName == "defaultUser" || pLocalName == "forcedUser") {
      // Only attributes that are present go into the map. Booleans are stored as Boolean and
      // grantedRoles as a List, matching what updateUser reads.
      String vAccount = pAttributes.getValue("account");
      Map<String, Object> vProps = new HashMap<>();
      addString("lastName", vProps, pAttributes);
      addString("firstName", vProps, pAttributes);
      addString("email", vProps, pAttributes);

      addString("password", vProps, pAttributes);
      addBoolean("isSuperAdmin", vProps, pAttributes);
      addBoolean("isDisabled", vProps, pAttributes);

      addList("grantedRoles", vProps, pAttributes);

      if (pLocalName == "defaultUser") {
        fCurrentUserMgr.addDefaultUser(vAccount, vProps);
      } else {
        fCurrentUserMgr.addForcedUser(vAccount, vProps);
      }
    } else if ("source" == pLocalName) {
      // The sub-loader takes over the XML reader for the content of the source element.
      fSrcSystemLoader = SrcSystemFactory.newGenericSourceSystemLoader(fUniverse, fCurrentSrcNode);
      fSrcSystemLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // The loader is cleared after its system is handed over, so a later closing source element
    // without a fresh loader changes nothing.
    if ("source" == pLocalName && fSrcSystemLoader != null) {
      fCurrentUserMgr.setSrcSystemUsers(fSrcSystemLoader.getSrcSystem());
      fSrcSystemLoader = null;
    }
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  protected void addString(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null) {
      pProps.put(pKey, vValue);
    }
  }

  protected void addList(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null && vValue.length() > 0) {
      // Example: "admin  editor" gives [admin, editor]. An empty attribute is skipped, while a
      // value with leading whitespace yields an empty first element.
      pProps.put(pKey, Arrays.asList(sSplitList.split(vValue, 0)));
    }
  }

  protected void addBoolean(String pKey, Map<String, Object> pProps, Attributes pAttributes) {
    String vValue = pAttributes.getValue(pKey);
    if (vValue != null) {
      // parseBoolean gives true only for "true" in any letter case; updateUser reads the stored
      // Boolean back through String.valueOf.
      pProps.put(pKey, Boolean.parseBoolean(vValue));
    }
  }
}
