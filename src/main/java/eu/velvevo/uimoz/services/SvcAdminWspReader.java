/*
 * Copies request data into an admin-workspace dialog according to its action code. Create,
 * update-properties and delete each read a CDM map from their own request parameter. Create and
 * the type-update actions also hand over the request body stream, and any other action code leaves
 * the dialog unchanged.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcAdminWspReader extends ReaderParamsBase {

   @SuppressWarnings("unchecked")
   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      SvcAdminWspDialog vDialog = (SvcAdminWspDialog) pDialog;
      final String cdAction = pDialog.getCdAction();

      // The action code is dereferenced directly, so it must already be set on the dialog before
      // this reader runs.
      if (cdAction.equals("CreateWsp")) {
         String cdm = pRequest.getParameter("createParams");
         if (cdm != null) {
            vDialog.setParamWspParams((Map<String, Object>) CdmObjectBuilder.parseCdm(cdm));
         }
         // The body stream is set even when createParams is missing, so creation can receive the
         // body without any CDM parameters.
         vDialog.setParamWspMeta(pRequest.getInputStream());
      } else if (cdAction.equals("UpdateWspProps")) {
         String cdm = pRequest.getParameter("updateParams");
         if (cdm != null) {
            vDialog.setParamWspParams((Map<String, Object>) CdmObjectBuilder.parseCdm(cdm));
         }
      } else if (cdAction.equals("DeleteWsp")) {
         String cdm = pRequest.getParameter("deleteParams");
         if (cdm != null) {
            vDialog.setParamWspParams((Map<String, Object>) CdmObjectBuilder.parseCdm(cdm));
         }
      } else if (cdAction.equals("UpdateWspType") || cdAction.equals("IsMigrationNeeded") || cdAction.equals("MigrateUpdateWspType")) {
         // The type-update actions take only the request body (the new type) and no CDM parameters.
         vDialog.setParamWspMeta(pRequest.getInputStream());
      }
   }
}
