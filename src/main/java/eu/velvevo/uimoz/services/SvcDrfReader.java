/*
 * Reads the tab-separated refUris parameter into the DRF dialog's list of reference URIs.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.drf.SvcDrfDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcDrfReader extends ReaderParamsBase {
   public static final String PARAM_REFURIS = "refUris";

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      SvcDrfDialog vDialog = (SvcDrfDialog) pDialog;
      initParamRefUris(vDialog, pRequest);
   }

   /**
    * Example: "u1\tu2" sets and returns [u1, u2], and an empty parameter sets an empty list. When
    * the parameter is absent, the dialog is left unchanged and null is returned, so null rather
    * than an empty list marks a missing parameter.
    */
   protected List<String> initParamRefUris(SvcDrfDialog pDialog, HttpServletRequest pRequest) {
      String vRefUris = pRequest.getParameter(PARAM_REFURIS);
      if (vRefUris != null) {
         List<String> vList = new ArrayList<String>();
         StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
         while (vTok.hasMoreTokens()) {
            vList.add(vTok.nextToken());
         }
         pDialog.setParamRefUris(vList);
         return vList;
      }
      return null;
   }

}
