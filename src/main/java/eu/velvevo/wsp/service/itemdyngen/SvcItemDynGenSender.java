/*
 * Turns a finished item-dyn-gen dialog into an HTTP response. A denied permission gives 403 and a
 * recorded error gives 500. The "Get" action sends the generated content, with ETag revalidation,
 * and "GetSkins" sends the skins as a JSON array. A SocketException, thrown directly or as the
 * cause, is handed to LogMgr.removeException. Any other failure is rethrown with this sender's
 * class name added.
 */
package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.Writer;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcItemDynGenSender extends SenderHttpResponseBase {

	@Override
	public void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		try {
			// The cast expects the dialog built for this service; any other dialog type throws,
			// and the outer catch rethrows it with context.
			SvcItemDynGenDialog vDialog = (SvcItemDynGenDialog) pDialog;
			if (vDialog.isPermDenied()) {
				pResp.sendError(403);
				return;
			} else if (vDialog.getError() != null) {
				sendError500(vDialog.getError(), pResp);
				return;
			} else if (vDialog.getCdAction().equals("Get")) {
				ISrcContent vContent = vDialog.getContentResult();
				if (vContent == null) {
					// A missing result still gets the same cache headers a found result would,
					// before the 404 status is set.
					if(vDialog.isCacheAllowed()) {
						ServletBase.setHeaderAllow1hPrivateCache(pResp);						
					} else {
						ServletBase.setHeaderNoCache(pResp);	
					}
					pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				if (vDialog.isCacheAllowed()) {
					ServletBase.setHeaderAllow1hPrivateCache(pResp);
					// The ETag is the last-modified value in quotes, so 1500 gives "1500". Only an
					// If-None-Match header that equals it exactly gives 304 with no body.
					String vEtag = '"' + Long.toString(vContent.getLastModif()) + '"';
					String vRequestTag = pReq.getHeader("If-None-Match");
					if (vRequestTag != null && vRequestTag.equals(vEtag)) {
						pResp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}
					pResp.addHeader("Etag", vEtag);
				} else {
					long vLastModif = vContent.getLastModif();
					// A last-modified of zero or less gives no version to compare, so no-cache
					// headers go out with no ETag. A positive value still allows 304.
					if(vLastModif <= 0) {
						ServletBase.setHeaderNoCache(pResp);	
					} else {
						String vEtag = '"' + Long.toString(vContent.getLastModif()) + '"';
						String vRequestTag = pReq.getHeader("If-None-Match");
						if (vRequestTag != null && vRequestTag.equals(vEtag)) {
							pResp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							return;
						}
						pResp.addHeader("Etag", vEtag);
					}
				}
				// A null content type leaves the header unset.
				String vContentType = vContent.getContentType();
				if (vContentType != null) {
					pResp.setContentType(vContentType);
				}
				pResp.setContentLength((int) vContent.getContentSize());
				SrcFeatureStreams.writeTo(vContent, pResp.getOutputStream(), true);
			} else if (vDialog.getCdAction().equals("GetSkins")) {
				// Each skin becomes {"code":..,"title":..,"owner":..}, and an empty skin list
				// gives [].
				pResp.setContentType("text/plain; charset=UTF-8");
				Writer vWriter = getWriterUTF8(pResp);
				try {
					IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
					vJsonWriter.startArray();
					for (ISkin vSkin : vDialog.getSkins()) {
						vJsonWriter.startObject();
						vJsonWriter.key("code").valString(vSkin.getCode());
						vJsonWriter.key("title").valString(vSkin.getTitle());
						vJsonWriter.key("owner").valString(vSkin.getOwner());
						vJsonWriter.endObject();
					}
					vJsonWriter.endArray();
				} finally {
					vWriter.close();
				}
			}
		} catch (SocketException e) {
			LogMgr.removeException(e);
		} catch (Exception e) {
			if (e.getCause() != null && e.getCause() instanceof SocketException) {
				LogMgr.removeException(e);
			} else {
				throw LogMgr.addMessage(e, "Send result failed : " + this.getClass().getName());
			}
		}
	}

	/**
	 * Left empty; all output happens in sendDialogResult.
	 */
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {};
}
