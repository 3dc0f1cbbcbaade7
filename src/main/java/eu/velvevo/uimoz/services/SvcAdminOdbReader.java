/*
 * Fills a SvcAdminOdbDialog from an HTTP request: properties come from the residual path or the
 * props parameter, then the action code decides what else is read. UpdateRecords takes a URL
 * parameter or else the request body as a stream; DeleteRecords and TruncateRecords parse the body
 * as CDM properties only when no properties were found.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wspodb.service.adminodb.SvcAdminOdbDialog;

import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminOdbReader extends ReaderParamsBase {

	public static final String  PARAM_PROPS = "props";
	public static final String  PARAM_URLUPDATE = "urlUpdate";

	@Override
	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {

		SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog) pDialog;

		// lecture des propriétés (chemin résiduel ou paramètre)
		if(pResidualPath!=null && pResidualPath.length()>1){
			// The residual path begins with its separator, so a length above 1 means text follows
			// it; substring(1) drops that first character before decoding with the request's
			// character encoding.
			vDialog.setParamProps(CdmObjectBuilder.parseCdm(HUrl.decodeURI(pResidualPath.substring(1), pRequest.getCharacterEncoding())));
		}else{
			String vProps = pRequest.getParameter(PARAM_PROPS);
			if(vProps!=null){
				vDialog.setParamProps(CdmObjectBuilder.parseCdm(vProps));
			}
		}

		if (vDialog.getCdAction().equals("UpdateRecords")) {
			String vUrl = pRequest.getParameter(PARAM_URLUPDATE);
			if (vUrl != null) {
				// ouverte par le dialogue, après le contrôle de la permission UpdateRecords
				vDialog.setParamUrl(vUrl);
			} else {
				vDialog.setParamStream(pRequest.getInputStream());
			}

		}else  if (vDialog.getCdAction().equals("DeleteRecords") || vDialog.getCdAction().equals("TruncateRecords")) {
			if(vDialog.getParamProps()==null) {
				vDialog.setParamProps(CdmObjectBuilder.parseCdm(StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream()))));
			}
		}

	}

}
