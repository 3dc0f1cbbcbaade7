/*
 * SAX handler that fills a Pack from a pack descriptor: the packdesc element checks the descriptor
 * format version and sets the title, framework sets the compatibility range, each res element is
 * handed to a loader from the manager's resource manager, and wspTypeDef and wspOptionDef elements
 * become definitions added to the pack. Option definitions span start and end events: the current
 * option and its requireOption, icompatibleOption and applyOnOption key lists are held in fields
 * between them and attached when wspOptionDef ends. Element names are compared with ==, so they
 * only match when the reader passes interned names.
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
   * Only a version attribute exactly equal to this string avoids the versionPackUnknown error.
   */
  private static final String PACKDESK_VERSION = "4.0";

  /**
   * Returns itself from fillInStackTrace without capturing the stack, so creating one costs
   * little.
   */
  public static class StopParseException extends SAXException {
    @Override
    public synchronized Throwable fillInStackTrace() {return this;}
  }

  /**
   * The pack being filled; getLoadedObject returns this same object.
   */
  protected Pack fPack;
  
  protected IPackMgr fPackMgr;

  public PackContentHandler(IPackMgr pPackMgr, Pack pPack) {
    fPack = pPack;
    fPackMgr = pPackMgr;
  }
  
  /**
   * The option between its start and end tags; null outside a wspOptionDef.
   */
  protected WspOptionDef         fCurrentWspOptionDef = null;
  /**
   * Keys from child elements of the current option; each list is created on its first child and
   * reset to null once handed to the option, so every option gets its own list.
   */
  protected List<String>         fCurrentRequireOptionsKeys = null;
  protected List<String>         fCurrentIncompatibleOptionsKeys = null;
  protected List<String>         fCurrentApplyOnOptionsKeys = null;
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // On peut seulement répondre avec une valeur true si on a déjà tout lu;
    if(pLocalName == "packdesc") {
      // On applique des contraintes sur le pack (son format, obsolescence...) ;
      String vDtdVersion = pAttributes.getValue("version");
      // A missing or different version only raises the error level; parsing goes on.
      if (vDtdVersion == null || !vDtdVersion.equals(PACKDESK_VERSION)) {fPack.setErrorIfHigher(IPack.ErrorPack.versionPackUnknown);}
      fPack.setTitlePack(pAttributes.getValue("title"));
    } else if(pLocalName == "framework") {
      // Passed as optimal, max, min to match setFrameworkCompat, which may raise a mismatch or
      // lower-version error on the pack.
      fPack.setFrameworkCompat(new ScVersion(pAttributes.getValue("optimal")), new ScVersion(pAttributes.getValue("max")), new ScVersion(pAttributes.getValue("min")));
    }
    
    else if(pLocalName == "installRes" || pLocalName == "resList") {}
    else if(pLocalName == "res") {
      // The loader is given the current XML reader and this element's start data; the object it
      // then reports is added with the element's url attribute, and a null result is skipped.
      IObjectLoader<IRes> vResLoader = fPackMgr.getUpdtResMgr().createResLoader();
      vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      IRes vRes = vResLoader.getLoadedObject();
      
      if(vRes != null) {fPack.addRes(vRes, pAttributes.getValue("url"));}
      
    }
    
    else if(pLocalName == "wspTypeDef"){
      // Unlike options, a type definition is complete at its start tag, so it is added to the pack
      // at once and filled through the held reference.
      WspTypeDef vWspTypeDesc = new WspTypeDef(fPack);
      fPack.addWspTypeDef(vWspTypeDesc);
      vWspTypeDesc.setKey(pAttributes.getValue("key"));
      vWspTypeDesc.setLang(pAttributes.getValue("lang"));
      vWspTypeDesc.setUri(pAttributes.getValue("uri"));
      vWspTypeDesc.setTitle(pAttributes.getValue("title"));
      vWspTypeDesc.setKeyResWspType(pAttributes.getValue("keyResWspType"));
      // Zero parts are turned to undefined for the definition's own version only, not for the
      // parent bounds below; every version is locked before it is stored.
      vWspTypeDesc.setVersion(new ScVersion(pAttributes.getValue("version")).setZeroToUndefinedNumbers().lock());
    } else if(pLocalName == "wspOptionDef") {
      // lang="fr-FR" key="ht_compil" parentKey="ht_base" parentLang="fr-FR" parentMinVersion="undefined" parentMaxVersion="undefined" nature="compil" uri="${uri}"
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
      fCurrentWspOptionDef.setParentMaxVersion(new ScVersion(pAttributes.getValue("parentMaxVersion")).lock());
      fCurrentWspOptionDef.setParentMinVersion(new ScVersion(pAttributes.getValue("parentMinVersion")).lock());
    } else if(pLocalName == "requireOption") {
      if(fCurrentRequireOptionsKeys ==  null) {fCurrentRequireOptionsKeys = new ArrayList<String>();}
      fCurrentRequireOptionsKeys.add(pAttributes.getValue("key"));
    } else if(pLocalName == "icompatibleOption") {
      if(fCurrentIncompatibleOptionsKeys ==  null) {fCurrentIncompatibleOptionsKeys = new ArrayList<String>();}
      fCurrentIncompatibleOptionsKeys.add(pAttributes.getValue("key"));
    } else if(pLocalName == "applyOnOption") {
      if(fCurrentApplyOnOptionsKeys ==  null) {fCurrentApplyOnOptionsKeys = new ArrayList<String>();}
      fCurrentApplyOnOptionsKeys.add(pAttributes.getValue("key"));
    }
    // Returns false for every element; unknown element names are simply ignored.
    return false;
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Only the end of a wspOptionDef with an open option commits it: collected key lists are
    // attached, the fields reset to null, then the option is added to the pack.
    if(pLocalName == "wspOptionDef" && fCurrentWspOptionDef != null) {
      if(fCurrentRequireOptionsKeys != null) {
        fCurrentWspOptionDef.setRequireOptionsKeys(fCurrentRequireOptionsKeys);
        fCurrentRequireOptionsKeys = null;
      }
      if(fCurrentIncompatibleOptionsKeys != null) {
        fCurrentWspOptionDef.setIncompatibleOptionsKeys(fCurrentIncompatibleOptionsKeys);
        fCurrentIncompatibleOptionsKeys = null;
      }
      if(fCurrentApplyOnOptionsKeys != null) {
        fCurrentWspOptionDef.setApplyOnOptionsKeys(fCurrentApplyOnOptionsKeys);
        fCurrentApplyOnOptionsKeys = null;
      }
      fPack.addWspTypeDef(fCurrentWspOptionDef);
      fCurrentWspOptionDef = null;
    }
    
  }  
  
  @Override
  public IPack getLoadedObject() {return fPack;}

}
