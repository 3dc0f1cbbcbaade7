/*
 * Returns the next value of a named counter as a JSON object with a single "nextValue" key, in a
 * plain-text UTF-8 response. It resolves the repository service named by the
 * "codeServiceRepository" attribute and reaches that repository's database driver. It then looks
 * up the counter manager stored under "keySequence" on the thread's database. If none exists, it
 * builds one with an optional start value and offset and registers it on the driver. Any failure
 * is logged rather than rethrown, and the writer is closed in every case.
 */
package eu.velvevo.uimoz.services.generic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.core.service.generic.SvcGenericDialog;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SequenceGenSvc extends SenderHttpResponseBase {
	
	@Override
	public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		SvcGenericDialog vDialog = (SvcGenericDialog) pDialog;
		
		pResp.setContentType("text/plain; charset=UTF-8");
		Writer vWriter = getWriterUTF8(pResp);
		IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
		try {

			String vCdRepos = vDialog.getSvcAttribute("codeServiceRepository");
			IRepository vRepos = ((IRepositoryHandler) vDialog.getUniverse().getService(vCdRepos)).getRepository();
			IWspProvider vWspProv = vRepos.getWspProvider();
			// The provider must be an OdbWspProvider; any other type raises a ClassCastException
			// that the catch below logs.
			IDbDriver vDriver = ((OdbWspProvider) vWspProv).getDbDriver();

			IDatabase vDb = vDriver.getThreadLocalDatabase();
			String vKeySequence = vDialog.getSvcAttribute("keySequence");
			CounterMgr vCounterMgr = (CounterMgr) vDb.getManager(vKeySequence);
			if (vCounterMgr == null) {
				// First use of this sequence: create and register its counter
				vCounterMgr = new CounterMgr(vKeySequence, vDriver);

				String vStartValue = vDialog.getSvcAttribute("startValue");
				if (vStartValue != null) {
					// A non-numeric value throws NumberFormatException, so the counter is never
					// registered and no JSON is written.
					vCounterMgr.setStartValue(Long.parseLong(vStartValue));
				}

				String vOffsetBySeries = vDialog.getSvcAttribute("offsetBySeries");
				if (vOffsetBySeries != null) {
					vCounterMgr.setOffsetBySeries(Integer.parseInt(vOffsetBySeries));
				}

				vDriver.addManager(vCounterMgr);
			}

			vJsonWriter.startObject();
			vJsonWriter.key("nextValue").valNumber(vCounterMgr.nextValue());
			vJsonWriter.endObject();
		} catch (Exception e) {
			LogMgr.publishException(e, "Getting sequence failed.");
		} finally {
			// Closing in finally ends the response even when the lookup or parsing failed, leaving
			// the body empty or partial.
			vWriter.close();
		}
		return;
	}
}
