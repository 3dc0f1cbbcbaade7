/*
 * Loads event-log services from XML. The root tag creates a WServiceEventLog for the current
 * prescription or universe, configures its recorder from the folderroot and filethreshold
 * attributes, then starts the recorder. An authentification tag sets the authentication data on
 * the current service, and all other tags go to the base loader.
 */
package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HServiceLoaderEventLog extends HServiceLoader {
  public static final String TAG_AUTHENTIFICATION="authentification";
  public static final String TAG_ROOT_ATT_FOLDER_ROOT="folderroot";
  public static final String TAG_ROOT_ATT_FILE_THRESHOLD="filethreshold";

  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (pLocalName.equals(fTagRoot)) {
      // Création du service
      String vCode = pAttributes.getValue("code");
      // A failure during creation or init is published, not thrown, so the remaining tags are
      // still parsed.
      if (vCode != null) {
        try {
          // Création du service
          fCurrentService = new WServiceEventLog();
          if (fPrescription != null) {
            fCurrentService.wInit(fPrescription, vCode);
          } else {
            fCurrentService.wInit(fUnivers, vCode);
          }
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        // Cleared so the recorder setup below is skipped when the code is missing.
        fCurrentService=null;
        HLogMgr.hPublishException("Un tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
      if (fCurrentService!=null) {
        // The folder and threshold must be set before xStartLogRecorder starts recording.
        String vFolderRoot=pAttributes.getValue(TAG_ROOT_ATT_FOLDER_ROOT);
        String vFileThreshold=pAttributes.getValue(TAG_ROOT_ATT_FILE_THRESHOLD);
        ((WServiceEventLog)fCurrentService).xSetFolderRoot(vFolderRoot);
        ((WServiceEventLog)fCurrentService).xSetFileThreshold(vFileThreshold);
        ((WServiceEventLog)fCurrentService).xStartLogRecorder();
      }
    } else if (TAG_AUTHENTIFICATION.equals(pLocalName)) {
      ((WServiceEventLog) fCurrentService).xSetNeedAuthentification(xNewDonnee(pAttributes));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
