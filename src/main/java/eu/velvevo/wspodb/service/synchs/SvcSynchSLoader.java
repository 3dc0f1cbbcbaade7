/*
 * Creates a SvcSynchS for the root element and declares it in the universe under the root's "code"
 * attribute, publishing a missing code or a failed declaration to the log instead of throwing;
 * other elements go to SvcWspBaseLoader.
 */
package eu.velvevo.wspodb.service.synchs;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Déclare le service serveur de synchronisation (SvcSynchS) de code donné ; les autres tags (repository...)
 * sont ceux de SvcWspBaseLoader.
 */
public class SvcSynchSLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new SvcSynchS();
          fCurrentService.declareInUniverse(fUnivers, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
      // The root element counts as handled even when no service was declared, so the superclass
      // never sees it.
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
