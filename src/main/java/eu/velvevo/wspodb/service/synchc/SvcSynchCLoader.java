/*
 * Reads the XML declaration of a SvcSynchC service. The root element finds or creates the service
 * by its code. Each server element adds or updates a static server definition on that service, and
 * the service saves those definitions at startup. Elements of any other kind go to the workspace
 * base loader.
 */
package eu.velvevo.wspodb.service.synchc;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspBaseLoader;
import eu.velvevo.wspodb.struct.lib.synch.ValueSynchServer;

import org.xml.sax.Attributes;

public class SvcSynchCLoader extends SvcWspBaseLoader {

  public static final String TAG_SERVER = "server";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          // Je n'écrase pas le service si il déjà été déclaré par une autre source. 
          IService vSvc = fUnivers.getService(vCode);
          // An existing SvcSynchC with the same code is reused, so several sources can add servers
          // to one service instead of replacing it.
          if (vSvc != null && vSvc instanceof SvcSynchC) {
            fCurrentService = (SvcSynchC)vSvc;
          }
          else {
            fCurrentService = new SvcSynchC();
            fCurrentService.declareInUniverse(fUnivers, vCode);
          }
        }
        catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      }
      else {
        // Without a code, the error is logged and fCurrentService keeps whatever it held before.
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    }
    else if (pLocalName == TAG_SERVER) {
      String vIdStr = pAttributes.getValue(SvcSynchCDialog.SYNCHSERVPROP_ID);
      // A missing or non-numeric id throws here, and this method does not catch it.
      int vId = Integer.parseInt(vIdStr);
      // Positive ids are negated, so 5 becomes -5, while -5 and 0 stay as they are. This keeps
      // static ids at zero or below.
      if (vId > 0) {
        vId = -vId;
      }
      // A repeated server element with the same id updates the same definition instead of adding a
      // new one.
      ValueSynchServer vServer = ((SvcSynchC)fCurrentService).getStaticServerDef(vId);
      if (vServer == null) {
        vServer = new ValueSynchServer();
        vServer.setId(vId);
        ((SvcSynchC)fCurrentService).putStaticServerDef(vServer);
      }

      // Only the attributes present overwrite fields, so a later element can change the title and
      // keep an earlier URL.
      String vTitle = pAttributes.getValue(SvcSynchCDialog.SYNCHSERVPROP_TITLE);
      if (vTitle != null) {
        vServer.setTitle(vTitle);
      }

      String vUrl = pAttributes.getValue(SvcSynchCDialog.SYNCHSERVPROP_URL);
      if (vUrl != null) {
        vServer.setUrl(vUrl);
      }
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
