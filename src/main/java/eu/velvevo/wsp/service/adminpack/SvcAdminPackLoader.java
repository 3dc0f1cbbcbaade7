/*
 * Parses the pack administration service XML. The root element's code attribute creates a new
 * SvcAdminPack and declares it in the universe under that code. Other elements go to
 * SvcWspBaseLoader, which handles codeServiceRepository.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcAdminPackLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new SvcAdminPack();
          fCurrentService.declareInUniverse(fUnivers, vCode);
        } catch (Exception e) {
          // Failures are published rather than thrown, so parsing goes on; fCurrentService may
          // then hold the new service even though declaring it failed.
          LogMgr.publishException(e,
              "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException(
            "Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
