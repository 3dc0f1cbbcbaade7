/*
 * Reads the admin service declaration. A root element with a code attribute creates an
 * SvcAdminOdb, declares it under that code, and copies the orientDbDriver and checkDbAutoFilePath
 * attributes into it. A missing code is logged and no service is created; other elements go to the
 * base loader.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcAdminOdbLoader extends SvcLoaderBase {

  public static final String ATT_DBDRIVER = "orientDbDriver";

  public static final String ATT_CHECKDBAUTO_FILEPATH = "checkDbAutoFilePath";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)
    throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new SvcAdminOdb();
          fCurrentService.declareInUniverse(fUnivers, vCode);
          ((SvcAdminOdb) fCurrentService).setDbDriverName(pAttributes.getValue(ATT_DBDRIVER));
          String vPath = pAttributes.getValue(ATT_CHECKDBAUTO_FILEPATH);
          // Set only when the attribute is present, so otherwise the constructor's default
          // template stays.
          if (vPath != null) {
            ((SvcAdminOdb) fCurrentService).setCheckDbAutoFilePath(vPath);
          }
        } catch (Exception e) {
          // Errors while creating or configuring the service are logged with its code and source,
          // and parsing continues.
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '"
            + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '"
          + "code" + "'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
