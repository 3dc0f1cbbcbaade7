/*
 * Builds a SvcExecutorOdb from the root element of a service declaration. It reads the code
 * attribute and the optional orientDbDriver and poolSize attributes, declares the service in the
 * universe and then starts its executor. Any element other than the root goes to the base loader.
 */
package eu.velvevo.wspodb.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcExecutorOdbLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutorOdb();

        String vDriver = pAttributes.getValue("orientDbDriver");
        if(vDriver != null) {
          ((SvcExecutorOdb)fCurrentService).setDriverName(vDriver);
        }

        String vPoolSize = pAttributes.getValue("poolSize");
        // The service is declared before poolSize is parsed, so a non-numeric poolSize leaves a
        // declared service whose executor was never initialised. A missing poolSize is passed on
        // as -1.
        fCurrentService.declareInUniverse(fUnivers, vCode);
        ((SvcExecutorOdb)fCurrentService).initExecutor(vPoolSize != null ? Integer.parseInt(vPoolSize) : -1);
      }
      catch (Exception e) {
        // Errors are published rather than rethrown, so loading goes on and the element still
        // returns true.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
