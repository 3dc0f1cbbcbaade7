/*
 * SAX handler used by WDonneeInclusionDynamique while parsing its definition. The start of a
 * "source" element is turned into a data object by the inherited xNewDonnee and installed with
 * wSetSource. Other start elements return false, and every end element is handed to
 * xEndElementDonnee.
 */
package com.velvevo.m.co.donnee.inclusion;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.donnee.XSaxHandlerDonnees;

import org.xml.sax.Attributes;

public class XInitDonneeInclusionSaxHandler extends XSaxHandlerDonnees {


  public final static String TAG_SOURCE = "source";

  /**
   * The inclusion being filled, set by the constructor.
   */
  protected WDonneeInclusionDynamique fDonnee = null;

  public XInitDonneeInclusionSaxHandler(WDonneeInclusionDynamique pDonnee, IHComposantType pHCompType) {
    super(pHCompType);
    fDonnee = pDonnee;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    super.xEndElementDonnee(pNamespaceURI, pLocalName, pQName);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (TAG_SOURCE.equals(pLocalName)) {
      fDonnee.wSetSource(xNewDonnee(pAttributes));
    } else return false;
    return true;
  }
}
