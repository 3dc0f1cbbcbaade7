/*
 * Creates and registers a SvcDrf service from the root element's code attribute, logging rather
 * than rethrowing a registration failure, and hands every other element to SvcWspBaseLoader.
 */
package eu.velvevo.wsp.service.drf;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcDrfLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    // fCurrentService is set before declareInUniverse, so it keeps the new service even when that
    // call fails.
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcDrf();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch(Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[] {vCode, fCurrentDocSource.getSrcUri()});

      }
    } else {
      // Délègue les autres éléments au chargeur de base
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
