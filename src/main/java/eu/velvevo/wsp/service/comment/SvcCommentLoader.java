/*
 * Builds a SvcComment from the root element of a service declaration and declares it in the
 * universe under its code attribute; every other element goes to the base loader.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcCommentLoader extends SvcWspBaseLoader {
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;
		if (isRootElt()) {
			final String vCode = pAttributes.getValue("code");
			try {
				fCurrentService = new SvcComment();
				fCurrentService.declareInUniverse(fUnivers, vCode);
			} catch (Exception e) {
				LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
			}
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}
}
