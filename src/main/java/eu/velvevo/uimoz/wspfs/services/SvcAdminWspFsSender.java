/*
 * Writes the XML answer for workspace admin actions. It handles "CheckWspOnPath" itself and passes
 * every other action to the base sender.
 */
package eu.velvevo.uimoz.wspfs.services;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.uimoz.services.SvcAdminWspSender;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminWspFsSender extends SvcAdminWspSender {
	
	@Override
	protected void treatCdAction(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IXmlWriter pWriter) throws Exception {
		String vCdAction = pDialog.getCdAction();
		
		if ("CheckWspOnPath".equals(vCdAction)) {
			WspType vWspType = ((SvcAdminWspFsDialog) pDialog).getWspTypeFound();
			// No workspace type was detected on the path, so the standard infoWsp output is
			// written.
			if (vWspType == null) {
				writeInfoWsp(pDialog, pReq, pWriter);
			} else {
				// A type was found: the answer is an infoWsp element with status "noActiveWsp" and
				// the type's own XML as its child.
				pWriter.writeStartTag("infoWsp");
				pWriter.writeAttribute("code",pDialog.getParam());
				pWriter.writeAttribute("status","noActiveWsp");
				// Attributes must be written before the start tag is closed here; the type's XML
				// then becomes child content.
				pWriter.writeEndOpenTag();
				vWspType.writeXml(pWriter);
				pWriter.writeCloseTag("infoWsp");
			}
		}
		else {
			super.treatCdAction(pDialog, pReq, pResp, pWriter);
		}
	}
	
}
