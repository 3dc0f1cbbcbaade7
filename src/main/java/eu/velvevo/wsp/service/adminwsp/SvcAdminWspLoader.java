/*
 * SAX start-element handler for the admin workspace service's configuration: a root element with a
 * 'code' attribute creates an SvcAdminWsp and declares it in the universe under that code, a
 * 'migration' element sets that service's migration system user, and other elements go to the base
 * loader.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcAdminWspLoader extends SvcWspBaseLoader {
	
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code"); //$NON-NLS-1$
      // Creation failures and a missing code are only logged; the element is still reported as
      // handled.
      if(vCode != null) {
        // Instanciation du service
        try {
          fCurrentService = new SvcAdminWsp();
          fCurrentService.declareInUniverse(fUnivers, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
      
    } else if(pLocalName == "migration") {
      String vUser = pAttributes.getValue("systemUserAccount"); //$NON-NLS-1$
      if(vUser != null) {
        ((SvcAdminWsp) fCurrentService).setMigrationSystemUser(vUser);
      }

    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
