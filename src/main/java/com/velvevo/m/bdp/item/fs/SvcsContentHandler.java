package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Lit un item de services de workspace (type dérivé de HWorkspaceFs.URI_SS_OF_SVC) : les services y sont déclarés
 * comme dans un type de workspace. En fin de document, ils sont ajoutés au workspace (ou surchargent ceux de même
 * code) puis initialisés.
 */
public class SvcsContentHandler extends WspTypeContentHandler {

  protected HWorkspaceFs fWsp;

  public SvcsContentHandler(HWorkspaceFs pWsp, Map<String, String> pWspServiceLoaders) {
    super(pWsp.fRepos.getResMgr(), pWspServiceLoaders);
    fWsp = pWsp;
  }

  @Override
  public void endDocument() throws SAXException {
    // Called first so that getWspType() holds the type parsed from this document.
    super.endDocument();
    WspType vWspType = getWspType();
    // A document that yields no type adds no services.
    if (vWspType == null) return;
    try {
      fWsp.cloneServices(fWsp.fRepos.fAnchorServices, vWspType.getWspServices());
      fWsp.initServices();
    } catch (Exception e) {
      // Wrapped so the parser reports the failure together with the workspace code.
      throw new SAXException("Loading workspace services failed : " + fWsp.hGetCodeWorkspace(), e);
    }
  }
}
