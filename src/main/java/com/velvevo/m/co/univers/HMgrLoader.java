package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Lecteur d'un gestionnaire de l'univers déclaré dans la déclaration de l'univers (tags
 * <code>usermgr</code>, <code>instancesmgr</code>, <code>contenumgr</code>, attribut <code>type</code> =
 * la classe du lecteur, constructeur sans argument). Le lecteur reçoit l'élément racine (son nom est
 * hGetTagRoot()) et ses enfants ; il crée le gestionnaire et l'installe dans fUnivers.
 */
public abstract class HMgrLoader extends HExtraitSaxHandler {

  /**
   * Univers dans lequel le gestionnaire est installé.
   */
  protected IWUnivers fUnivers = null;

  public void hSetUnivers(IWUnivers pUnivers) {
    fUnivers = pUnivers;
  }

  public IWUnivers hGetUnivers() {
    return fUnivers;
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The element that reaches this loader always becomes its root, replacing any earlier
    // hSetTagRoot. It is set before super receives the element.
    hSetTagRoot(pLocalName);
    super.initSaxHandlerForElement(pReader, pUri, pLocalName, pQName, pAttributes);
  }
}
