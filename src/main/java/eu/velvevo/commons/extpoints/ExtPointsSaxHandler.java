/*
 * Feeds a SAX stream of extension-point XML into an ExtPoints target. A root extPoints element may
 * set the default authority level. A pref element sets one preference, an entryList element adds a
 * keyed entry to a named list, and a rolesJson element carries role permissions as JSON text.
 * Start-tag handling reads attributes into shared fields (level, overwrite flag, codes, sort key)
 * that end-tag handling reuses. When the type attribute names an IObjectLoader, that loader takes
 * over the element's content, and its object is stored only at the end tag.
 */
package eu.velvevo.commons.extpoints;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExtPointsSaxHandler extends FragmentSaxHandlerBase {
  protected ExtPoints fExtPoints;
  protected StringBuilder fStrBuilder;
  /**
   * Level used when an element has no levelAuthority attribute. The root extPoints start tag can
   * replace it, so only elements read after that tag see the new value.
   */
  protected int fDefaultLevelAuthority = 1;
  protected int fLevelAuthority = 1;
  /**
   * Codes of the element being read, kept until its end tag so that a loader-built value can be
   * stored under them.
   */
  protected String fCode, fCodeList;
  protected float fSortKey;
  protected boolean fOverwriteParent;
  /**
   * Non-null only between the start and end tags of a pref or entryList whose type is an
   * IObjectLoader.
   */
  protected IObjectLoader<?> fValueLoader;

  public ExtPointsSaxHandler() {
  }

  public ExtPointsSaxHandler(ExtPoints pExtPoints) {
    fExtPoints = pExtPoints;
  }

  public void setExtPoints(ExtPoints pExtPoints) {
    fExtPoints = pExtPoints;
  }

  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "pref") {
      parseCommonAttributes(pAttributes);
      fCode = pAttributes.getValue("code");
      String vType = pAttributes.getValue("type");
      if (vType == null) {
        String vValue = pAttributes.getValue("value");
        fExtPoints.setPref(fCode, fLevelAuthority, vValue, fOverwriteParent);
      } else {
        // The type attribute is a fully qualified class name. Any class that is not an
        // IObjectLoader must have a public String constructor, so type java.lang.Integer with
        // value 5 stores Integer 5.
        Class vClass = Class.forName(vType);
        if (IObjectLoader.class.isAssignableFrom(vClass)) {
          // The loader gets the reader so it can parse the element's own content; its result is
          // stored later in xEndElement.
          fValueLoader = (IObjectLoader<?>) vClass.newInstance();
          fValueLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        } else {
          String vValue = pAttributes.getValue("value");
          fExtPoints.setPref(fCode, fLevelAuthority, vClass.getConstructor(String.class).newInstance(vValue), fOverwriteParent);
        }
      }
    } else if (pLocalName == "entryList") {
      parseCommonAttributes(pAttributes);
      fCodeList = pAttributes.getValue("listCode");
      fCode = pAttributes.getValue("entryCode");
      String vSortKey = pAttributes.getValue("sortKey");
      // A missing or empty sortKey gives 0, and sortKey 2.5 gives 2.5f.
      if (vSortKey != null && vSortKey.length() > 0) {
        fSortKey = Float.parseFloat(vSortKey);
      } else {
        fSortKey = 0;
      }

      String vType = pAttributes.getValue("type");
      if (vType == null) {
        String vValue = pAttributes.getValue("value");
        fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, vValue, fSortKey, fOverwriteParent);
      } else {
        Class vClass = Class.forName(vType);
        if (IObjectLoader.class.isAssignableFrom(vClass)) {
          fValueLoader = (IObjectLoader<?>) vClass.newInstance();
          fValueLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
        } else {
          String vValue = pAttributes.getValue("value");
          fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, vClass.getConstructor(String.class).newInstance(vValue), fSortKey, fOverwriteParent);
        }
      }
    } else if (pLocalName == "rolesJson") {
      parseCommonAttributes(pAttributes);
      // Creating the buffer switches on text capture in characters for this element.
      fStrBuilder = new StringBuilder(256);
    } else if (pLocalName == "extPoints") {
      String vVal = pAttributes.getValue("defaultLevelAuthority");
      if (vVal != null) {
        fDefaultLevelAuthority = Integer.parseInt(vVal);
      }
    }
    return false;
  }

  /**
   * An explicit levelAuthority wins over the default: levelAuthority 3 gives 3, and no attribute
   * gives the default, which is 1 unless the root changed it. A missing overwriteParent is passed
   * to Options.isTrue as null.
   */
  protected void parseCommonAttributes(Attributes pAttributes) {
    String vVal = pAttributes.getValue("levelAuthority");
    if (vVal != null) {
      fLevelAuthority = Integer.parseInt(vVal);
    } else {
      fLevelAuthority = fDefaultLevelAuthority;
    }
    fOverwriteParent = Options.isTrue(pAttributes.getValue("overwriteParent"));
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Text is kept only once a rolesJson start tag has created the buffer; text arriving before
    // that is dropped.
    if (fStrBuilder != null) {
      fStrBuilder.append(pCh, pStart, pLength);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Stores the loader's finished object under the codes and level captured at the start tag. The
    // loader is then cleared so that later end tags do not store it again.
    if (fValueLoader != null) {
      if (pLocalName == "pref") {
        fExtPoints.setPref(fCode, fLevelAuthority, fValueLoader.getLoadedObject(), fOverwriteParent);
        fValueLoader = null;
      } else if (pLocalName == "entryList") {
        fExtPoints.addToList(fCodeList, fCode, fLevelAuthority, fValueLoader.getLoadedObject(), fSortKey, fOverwriteParent);
        fValueLoader = null;
      }
    }

    if (pLocalName == "rolesJson") {
      try {
        Object vJson = new JsonParser().parseValue(fStrBuilder);
        // A JSON array gives one role per item; any other value is handled as a single role.
        if (vJson instanceof Collection) {
          for (Object vRole : (Collection<Object>) vJson) {
            fExtPoints.addRolePermList(obj2RoleConfig(vRole), fLevelAuthority, fOverwriteParent);
          }
        } else {
          fExtPoints.addRolePermList(obj2RoleConfig(vJson), fLevelAuthority, fOverwriteParent);
        }
      } catch (Exception e) {
        // The failing JSON text is logged and the exception is rethrown, so parsing stops.
        LogMgr.addMessage(e, "Parsing json roles failed : "+fStrBuilder);
        throw e;
      }

    }
  }

  @SuppressWarnings("unchecked")
  protected RoleConfig obj2RoleConfig(Object pObject) {
    if (!(pObject instanceof Map)) {
      return null;
    }
    Map<String, Object> vMap = (Map<String, Object>) pObject;
    RoleConfig vResult = new RoleConfig();
    vResult.fName = vMap.get("role").toString();
    Object vPriority = vMap.get("priority");
    if (vPriority != null) {
      vResult.fPriority = (Integer) vPriority;
    }
    Object vSuperRole = vMap.get("superRole");
    if (vSuperRole != null) {
      vResult.fSuperRole = (String) vSuperRole;
    }
    Object vDeny = vMap.get("deny");
    if (vDeny != null) {
      vResult.fDeny = (List<String>) vDeny;
    }
    Object vAllow = vMap.get("allow");
    if (vAllow != null) {
      vResult.fAllow = (List<String>) vAllow;
    }
    Object vErase = vMap.get("erase");
    if (vErase != null) {
      vResult.fErase = (List<String>) vErase;
    }

    return vResult;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The buffer is cleared before copying, so the copy starts without one.
    fStrBuilder = null;
    return super.clone();
  }

}
