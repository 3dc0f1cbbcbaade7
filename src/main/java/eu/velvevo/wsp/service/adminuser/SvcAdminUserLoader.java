/*
 * Parses the user administration service XML. The root element's code either reuses a service
 * already declared under that code or creates and declares a new SvcAdminUser, so several sources
 * can feed one service. An UpdateCurrentUser element edits that service's set of allowed
 * self-update keys, and anything else goes to the base loader.
 */
package eu.velvevo.wsp.service.adminuser;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class SvcAdminUserLoader extends SvcLoaderBase {
	@Override
	protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			if (vCode != null) {
				try {
					// If the code names another kind of service, the cast throws; that exception
					// is caught and published below.
					fCurrentService = (SvcAdminUser) fUnivers.getService(vCode);
					if (fCurrentService == null) {
						fCurrentService = new SvcAdminUser();
						fCurrentService.declareInUniverse(fUnivers, vCode);
					}
				} catch (Exception e) {
					LogMgr.publishException(e,
							"Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource
						+ "] n'a pas pas d'attribut '" + "code" + "'.");
			}
		} else if (SvcAdminUserDialog.CDACTION_UpdateCurrentUser.equals(pLocalName)) {
			Set<String> vProps = ((SvcAdminUser) fCurrentService).getUpdateCurrentUserPropsAllowed();
			String vAllow = pAttributes.getValue("allow");
			if (vAllow != null) {
				StringTokenizer vStk = new StringTokenizer(vAllow, " ");
				while (vStk.hasMoreElements()) {
					vProps.add(vStk.nextToken());
				}
			}
			// Deny is applied after allow, so a name in both ends up removed: allow="email phone"
			// deny="phone" leaves {email}. Deny also removes names added by earlier elements.
			String vDeny = pAttributes.getValue("deny");
			if (vDeny != null) {
				StringTokenizer vStk = new StringTokenizer(vDeny, " ");
				while (vStk.hasMoreElements()) {
					vProps.remove(vStk.nextToken());
				}
			}
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}
}
