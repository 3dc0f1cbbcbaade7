/*
 * Turns the outcome of a server-admin dialog into an HTTP response. An error set on the dialog
 * ends the call with a 500. Otherwise the action code picks the body: a JSON object of server
 * info, trace points or chrono points, or a plain "ok". Each JSON branch opens its own UTF-8
 * writer and closes it in a finally block.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.core.service.adminServer.SvcAdminServerDialog;

import java.io.Writer;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminServerSender extends SenderHttpResponseBase {

	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq,
			HttpServletResponse pResp) throws Exception {

		SvcAdminServerDialog vDialog = (SvcAdminServerDialog) pDialog;
		// The action code is read here but used only after the error check.
		String vCdAction = vDialog.getCdAction();
		
		// Si erreur, send et fin
		if(vDialog.getError() != null) {
			sendError500(vDialog.getError(), pResp);
			// Returning here keeps any body from being written after the error response.
			return;
		}
		
		// Pas d'erreur rencontrée
		if (vCdAction.equals("GetServerInfo")) {
			// The content type is set before the writer is obtained, so the declared charset
			// applies to it.
			pResp.setContentType("application/json; charset=UTF-8");
			Writer vWriter = getWriterUTF8(pResp);
			IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);

			try {
				vJsonWriter.startObject();
				vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
				vJsonWriter.key("minClientVersion").valString(ScFramework.getMinClientVersion());
				// A fixed literal, not read from the framework like the two versions above.
				vJsonWriter.key("buildId").valString("20150403-0241-30");
				// The key appears only when it is true, so a client must read a missing key as
				// false.
				if (ScSecurity.isEnhancedSecurity()) {
					vJsonWriter.key("enhancedSecurity").valBoolean(true);
				}
				vJsonWriter.endObject();
			} finally {
				vWriter.close();
			}
		} else if (vCdAction.equals("ListTraces")
				|| vCdAction.equals("UpdateTraces") ) {
			pResp.setContentType("application/json; charset=UTF-8");
			Writer vWriter = getWriterUTF8(pResp);
			IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
			// tout s'est bien passé, donc pas d'erreur d'exécution
			try {
				vJsonWriter.startObject();
				for (TracePoint vTrace : vDialog.getTracePoints()) {
					// Each trace's code becomes a key of the outer object, e.g.
					// {"codeA":{"enabled":true,"description":"..."}}.
					vJsonWriter.key(vTrace.getCode()).startObject();
					vJsonWriter.key("enabled").valBoolean(vTrace.getStatus());
					if (vTrace.getDescription()!=null) {
						vJsonWriter.key("description").valString(vTrace.getDescription());
					}
					vJsonWriter.endObject();
				}
				vJsonWriter.endObject();
			} finally {
				vWriter.close();
			}
		} else if (vCdAction.equals("ListChronos")
				|| vCdAction.equals("UpdateChronos")) {
			pResp.setContentType("application/json; charset=UTF-8");
			Writer vWriter = getWriterUTF8(pResp);
			IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
			// tout s'est bien passé, donc pas d'erreur d'exécution
			try {
				vJsonWriter.startObject();
				for (ChronoPoint vChrono : vDialog.getChronoPoints()) {
					vJsonWriter.key(vChrono.getCode()).startObject();
					vJsonWriter.key("enabled").valBoolean(vChrono.isEnabled());
					// Only MILLISECONDS gives "ms"; any other TimeUnit is reported as "ns".
					vJsonWriter.key("unit").valString((vChrono.getTimeUnit() == TimeUnit.MILLISECONDS) ? "ms" : "ns");
					// Statistics are written only when measures exist, so a chrono with none
					// carries just enabled, unit and, if set, description.
					if(vChrono.hasMeasures()) {
						ChronoPoint.ChronoPointResult vResult = vChrono.computeResult();
						vJsonWriter.key("average").valNumber(vResult.average);
						vJsonWriter.key("min").valNumber(vResult.min);
						vJsonWriter.key("max").valNumber(vResult.max);
						vJsonWriter.key("count").valNumber(vResult.count); // TODO Not JS Safe number !
						vJsonWriter.key("total").valNumber(vResult.total);
					}
					if (vChrono.getDescription()!=null) {
						vJsonWriter.key("description").valString(vChrono.getDescription());
					}
					vJsonWriter.endObject();
				}
				vJsonWriter.endObject();
			} finally {
				vWriter.close();
			}
		} else{
			// Any other action answers 200 with the plain text "ok".
			pResp.setStatus(HttpServletResponse.SC_OK);
			pResp.setContentType("text/plain; charset=UTF-8");
			getWriterUTF8(pResp).write("ok");
		} 
	}
}
