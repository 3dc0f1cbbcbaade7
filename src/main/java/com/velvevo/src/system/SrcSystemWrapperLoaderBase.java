package com.velvevo.src.system;

import org.xml.sax.Attributes;

/**
 * Base des loaders de systèmes wrappers : l'élément fils <code>source</code> définit le sous-système, lu par un
 * loader générique (voir {@link SrcSystemFactory#newGenericSourceSystemLoader}). La sous-classe crée le système
 * (un {@link SrcSystemWrapperBase}) sur l'élément racine.
 */
public abstract class SrcSystemWrapperLoaderBase extends SrcSystemLoaderBase {

  public static final String TAG_SOURCE = "source";

  protected ISrcSystemLoader fSubLoader = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Depth 2 selects the child source element that defines the sub-system.
    if (pLocalName == TAG_SOURCE && fDepthTag == 2) {
      fSubLoader = SrcSystemFactory.newGenericSourceSystemLoader(getOwner(), fCurrentDocSource);
      // The generic loader reads this element and its content, then hands control back for the
      // matching end tag.
      fSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      return true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // By this point the subclass must have created fCurrentSystem as a SrcSystemWrapperBase on the
    // root element.
    if (pLocalName == TAG_SOURCE && fSubLoader != null && fDepthTag == 2) {
      ((SrcSystemWrapperBase) fCurrentSystem).setSubSourceSystem(fSubLoader.getSrcSystem());
      // Cleared so that an end tag with no matching sub-loader changes nothing.
      fSubLoader = null;
    }
  }
}
