/*
 * SAX handling for service declarations. A root element's code attribute creates an SvcItemType
 * and declares it in the universe under that code, and non-root elements go to the base loader.
 */
package eu.velvevo.wsp.service.itemtype;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcItemTypeLoader extends SvcWspBaseLoader {
	@Override
	protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			// A missing code or a failed declaration is published through LogMgr rather than
			// thrown. The method still returns true, so parsing goes on.
			if (vCode != null) {
				try {
					fCurrentService = new SvcItemType();
					fCurrentService.declareInUniverse(fUnivers, vCode);
				} catch (Exception e) {
					LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
				}
			} else {
				LogMgr.publishException(new StringBuilder().append("Le tag '").append(pLocalName).append("' du document source [").append(fCurrentDocSource).append("] n'a pas pas d'attribut '").append("code").append("'.").toString());
			}
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}
}
