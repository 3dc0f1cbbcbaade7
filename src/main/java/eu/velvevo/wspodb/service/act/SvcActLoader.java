/*
 * Parses a service declaration. The root element creates an SvcAct under its code attribute and,
 * when schedulerAccountName is present, sets the account the scheduled acts run as; other elements
 * go to the base loader.
 */
package eu.velvevo.wspodb.service.act;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcActLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcAct();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
      // Without this attribute the service keeps its default "auto" account.
      String vSchedAccount = pAttributes.getValue("schedulerAccountName");
      if (vSchedAccount != null) {
        ((SvcAct) fCurrentService).setSchedulerUserAccount(vSchedAccount);
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
