/*
 * SAX loader for an agent service definition. On the root element it creates an SvcWspAgt and
 * declares it in the universe under the root's "code" attribute. Other elements go to the base
 * loader. A failure while creating or declaring is published as an error with the code and the
 * source URI, and loading continues.
 */
package eu.velvevo.wsp.service.wspagt;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcWspAgtLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcWspAgt();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        // The exception is published, not rethrown, so the method still returns true.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
