package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du service d'exécution sans base de données (SvcExecutor), comme SvcExecutorOdbLoader :
 * attribut "poolSize" (nombre de threads ; absent : autant que nécessaire).
 */
public class SvcExecutorLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExecutor();
        String vPoolSize = pAttributes.getValue("poolSize");
        fCurrentService.declareInUniverse(fUnivers, vCode);
        ((SvcExecutor) fCurrentService).initExecutor(vPoolSize != null ? Integer.parseInt(vPoolSize) : -1);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
