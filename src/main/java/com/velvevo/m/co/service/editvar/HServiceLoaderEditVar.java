/*
 * Loads variable-edit services from XML. The root tag creates a WServiceEditVar attached to the
 * current prescription if there is one, otherwise to the universe. A pagesortie tag then sets the
 * output page data on that current service, and all other tags go to the base loader.
 */
package com.velvevo.m.co.service.editvar;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderEditVar extends HServiceLoader {
  public static final String TAG_PAGESORTIE = "pagesortie";

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.service.HServiceLoader#xStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (pLocalName.equals(fTagRoot)) {
      // Création du service
      String vCode = pAttributes.getValue("code");
      // A missing code or a failed init is published as an error instead of thrown, so loading
      // continues and the return value stays true.
      if (vCode != null) {
        try {
          // Création du service
          fCurrentService = new WServiceEditVar();
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, vCode);
          } else {
            fCurrentService.wInit(fUnivers, vCode);
          }
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Un tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if (TAG_PAGESORTIE.equals(pLocalName)) {
      ((WServiceEditVar) fCurrentService).xSetPageSortie(xNewDonnee(pAttributes));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
