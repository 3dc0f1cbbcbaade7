/*
 * Fills a given Pack from a pack description parsed with SAX, dispatching each start tag on its
 * local name. packdesc and framework set the pack's title, errors and version compatibility. res
 * is handed to a loader from the manager's resource manager, and wspTypeDef becomes a type
 * definition at once. A wspOptionDef is built across its start and end tags: nested option-key
 * elements accumulate in fields, and the end tag attaches them and adds the option to the pack.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IRes;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PackContentHandler extends FragmentSaxHandlerBase implements IObjectLoader<IPack> {

  /**
   * fillInStackTrace returns the exception unchanged, so creating one records no stack trace.
   */
  public static class StopParseException extends SAXException {

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
    
  }
  
  /**
   * Version du DTD des packdesc attendu
   */
  private static final String PACKDESK_VERSION = "4.1";

  /**
   * The pack being filled, also returned by getLoadedObject whatever errors were recorded; callers
   * read getError to judge it.
   */
  protected Pack fPack;
  /**
   * res elements call getUpdtResMgr().createResLoader() on it, so its resource manager must be set
   * before parsing.
   */
  protected IPackMgr fPackMgr;
  
  public PackContentHandler(IPackMgr pPackMgr, Pack pPack) {
    fPack = pPack;
    fPackMgr = pPackMgr;
  }
 
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // <packdesc version="4.1" title='PhpCapsule-Theme Cubi' idPack="themePhpCapsuleCubi">
    if (pLocalName == "packdesc") {
      // A missing version, or any value other than exactly 4.1, records versionPackUnknown (110).
      // Parsing goes on and the title is still read.
      String vDtdVersion = pAttributes.getValue("version");
      if (vDtdVersion == null || !vDtdVersion.equals(PACKDESK_VERSION)) {
        fPack.setErrorIfHigher(IPack.ErrorPack.versionPackUnknown);
      }
      fPack.setTitlePack(pAttributes.getValue("title"));
    }
    // <framework version="2.9.9" minServerVersion="4.0" />
    else if(pLocalName == "framework") {
      // Both attributes are wrapped in ScVersion even when absent, and setFrameworkCompat then
      // compares them.
      fPack.setFrameworkCompat(new ScVersion(pAttributes.getValue("version")), new ScVersion(pAttributes.getValue("minServerVersion"))); 
    }
    // <resList> ou <installRes> : simples conteneurs, rien à faire
    else if(pLocalName == "installRes" || pLocalName == "resList") {
    }
  
    // <res uri="shared:///css/persistantMedia.css" key="persistantMedia" version="1.[0-state.s2b]" lang="css" impl="eu.velvevo.cpcore.resource.impl.CssMediaResLoader" media="persistant" >
    else if (pLocalName == "res") {
      // A fresh loader for each res element reads it from the current reader. A null result drops
      // the resource, and the url attribute becomes its source URL.
      IObjectLoader<IRes> vResLoader = fPackMgr.getUpdtResMgr().createResLoader();
      vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      IRes vRes = vResLoader.getLoadedObject();
      if(vRes != null) fPack.addRes(vRes, pAttributes.getValue("url"));

    }
    // <wspTypeDef key="pret" lang="wsp" version="1.0.0" uri="userwspdef:///pret/" title="%defNomPret" keyResWspType="prethome" />
    // <wspTypeDef key="scEval" lang="shared" version="1.0.0" uri="sharedTypeDef:///scEval/" title="null" keyResWspType="scevalhome" />
    else if (pLocalName == "wspTypeDef") {
      WspTypeDef vWspTypeDesc = new WspTypeDef(fPack);
      // The definition is added before its fields are set; the setters below act on the same
      // object held in the list.
      fPack.addWspTypeDef(vWspTypeDesc);
      vWspTypeDesc.setKey(pAttributes.getValue("key"));
      vWspTypeDesc.setLang(pAttributes.getValue("lang"));
      vWspTypeDesc.setUri(pAttributes.getValue("uri"));
      vWspTypeDesc.setTitle(pAttributes.getValue("title"));
      vWspTypeDesc.setKeyResWspType(pAttributes.getValue("keyResWspType"));
      vWspTypeDesc.setVersion(new ScVersion(pAttributes.getValue("version")).setZeroToUndefinedNumbers().lock());
    } else if (pLocalName == "wspOptionDef") {
      // The option is kept in a field rather than added to the pack yet, because nested option
      // elements must reach it before its end tag.
      fCurrentWspOptionDef = new WspOptionDef(fPack);
      fCurrentWspOptionDef.setKey(pAttributes.getValue("key"));
      fCurrentWspOptionDef.setLang(pAttributes.getValue("lang"));
      fCurrentWspOptionDef.setUri(pAttributes.getValue("uri"));
      fCurrentWspOptionDef.setTitle(pAttributes.getValue("title"));
      fCurrentWspOptionDef.setKeyResWspType(pAttributes.getValue("keyResWspType"));
      fCurrentWspOptionDef.setVersion(new ScVersion(pAttributes.getValue("version")).setZeroToUndefinedNumbers().lock());
      fCurrentWspOptionDef.setNature(pAttributes.getValue("nature"));
      fCurrentWspOptionDef.setParentKey(pAttributes.getValue("parentKey"));
      fCurrentWspOptionDef.setParentLang(pAttributes.getValue("parentLang"));
      // Unlike the option's own version, the parent bounds skip setZeroToUndefinedNumbers.
      fCurrentWspOptionDef.setParentMaxVersion(new ScVersion(pAttributes.getValue("parentMaxVersion")).lock());
      fCurrentWspOptionDef.setParentMinVersion(new ScVersion(pAttributes.getValue("parentMinVersion")).lock());
    } else if (pLocalName == "requireOption") {
      // The list is created on the first key and attached to an option at the next wspOptionDef
      // end tag.
      if (fCurrentRequireOptionsKeys == null) {
        fCurrentRequireOptionsKeys = new ArrayList<String>();
      }
      fCurrentRequireOptionsKeys.add(pAttributes.getValue("key"));
    } else if (pLocalName == "icompatibleOption") {
      if (fCurrentIncompatibleOptionsKeys == null) {
        fCurrentIncompatibleOptionsKeys = new ArrayList<String>();
      }
      fCurrentIncompatibleOptionsKeys.add(pAttributes.getValue("key"));
    } else if (pLocalName == "applyOnOption") {
      if (fCurrentApplyOnOptionsKeys == null) {
        fCurrentApplyOnOptionsKeys = new ArrayList<String>();
      }
      fCurrentApplyOnOptionsKeys.add(pAttributes.getValue("key"));
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Each list is attached only when present and then reset, so keys never carry over to the next
    // option. The option is added to the pack here, so type definitions appear in the order their
    // tags close.
    if (pLocalName == "wspOptionDef") {
      // An end tag with no option in progress is ignored.
      if (fCurrentWspOptionDef != null) {
        if (fCurrentRequireOptionsKeys != null) {
          fCurrentWspOptionDef.setRequireOptionsKeys(fCurrentRequireOptionsKeys);
          fCurrentRequireOptionsKeys = null;
        }
        if (fCurrentIncompatibleOptionsKeys != null) {
          fCurrentWspOptionDef.setIncompatibleOptionsKeys(fCurrentIncompatibleOptionsKeys);
          fCurrentIncompatibleOptionsKeys = null;
        }
        if (fCurrentApplyOnOptionsKeys != null) {
          fCurrentWspOptionDef.setApplyOnOptionsKeys(fCurrentApplyOnOptionsKeys);
          fCurrentApplyOnOptionsKeys = null;
        }
        // <wspOptionDef key="diapo" lang="wsp" version="1.0.0" uri="core:///defaultTypeDef/wspOptionDef/" nature="sansMenu+SansDroits" title=""/>
        // Partie commune aux wspTypeDef
        fPack.addWspTypeDef(fCurrentWspOptionDef);
        fCurrentWspOptionDef = null;
      }
    }
  }

  /**
   * Per-option parse state shared between xStartElement and xEndElement; null means no option, or
   * no keys of that kind, yet.
   */
  protected WspOptionDef    fCurrentWspOptionDef             = null;
  protected List<String>    fCurrentRequireOptionsKeys       = null;
  protected List<String>    fCurrentIncompatibleOptionsKeys  = null;
  protected List<String>    fCurrentApplyOnOptionsKeys       = null;

  @Override
  public IPack getLoadedObject() {
    return fPack;
  }

}
