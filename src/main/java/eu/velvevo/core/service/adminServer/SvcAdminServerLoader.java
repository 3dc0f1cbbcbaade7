/*
 * Reads a service declaration. On the root element it builds an SvcAdminServer and declares it in
 * the universe under the element's "code" attribute. All other elements go to the base loader.
 */
package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcAdminServerLoader extends SvcLoaderBase {
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcAdminServer();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      }
      catch (Exception e) {
        // A failed declaration is logged with its code and source URI instead of being rethrown,
        // so the root element still returns true.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
