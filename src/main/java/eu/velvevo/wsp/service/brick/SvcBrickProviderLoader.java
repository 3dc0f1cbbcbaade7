package eu.velvevo.wsp.service.brick;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Chargeur du service {@link SvcBrickProvider} : l'élément racine porte son code, le tag codeServiceRepository désigne le service du
 * repository des ateliers.
 */
public class SvcBrickProviderLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // The root element creates the service and declares it under its code. A failure is published
    // and parsing goes on; other elements are handled by the base loader.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcBrickProvider();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] {vCode, fCurrentDocSource.getSrcUri()});
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
