/*
 * Builds a SvcLiveCollab from its SAX configuration: the root element creates the service and
 * declares it in the universe under its code attribute, and each known child element passes a
 * service-data value built from its attributes to the matching setter. The child branches cast
 * fCurrentService, so they rely on the root element having been handled first.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcLiveCollabLoader extends SvcWspBaseLoader {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcLiveCollab();
        fCurrentService.declareInUniverse(fUnivers, vCode);
      } catch (Exception e) {
        // Logged rather than thrown, and vResult stays true, so the document keeps loading.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
    } else if (pLocalName.equals("distantServer")) {
      ((SvcLiveCollab)fCurrentService).setDistantServer(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverScriptPath")) {
      ((SvcLiveCollab)fCurrentService).setServerScriptPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverPort")) {
      ((SvcLiveCollab)fCurrentService).setServerPort(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverConnectUrl")) {
      ((SvcLiveCollab)fCurrentService).setServerConnectUrl(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverLogPath")) {
      ((SvcLiveCollab)fCurrentService).setServerLogPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("serverLogDebug")) {
      ((SvcLiveCollab)fCurrentService).setServerLogDebug(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsExePath")) {
      ((SvcLiveCollab)fCurrentService).setNodeJsExePath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsLibPath")) {
      ((SvcLiveCollab)fCurrentService).setNodeJsLibPath(xNewDonnee(pAttributes));
    } else if (pLocalName.equals("nodeJsDebugMode")) {
      ((SvcLiveCollab)fCurrentService).setNodeDebugMode(xNewDonnee(pAttributes));
    } else {
      // Unknown element names fall through to the base loader, whose result is returned.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
}
