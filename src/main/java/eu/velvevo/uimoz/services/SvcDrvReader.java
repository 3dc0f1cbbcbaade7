package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.drv.SvcDrvDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Copies the tab separated refUris parameter onto the dialog. Other request data is ignored.
 */
public class SvcDrvReader extends ReaderParamsBase {

  public static final String PARAM_REFURIS = "refUris";

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcDrvDialog vDialog = (SvcDrvDialog) pDialog;
    initParamRefUris(vDialog, pRequest);
  }

  /**
   * Reads the tab separated list of ref uris from the request and sets it on
   * the dialog.
   * 
   * @param pDialog
   * @param pRequest
   * @return the list of ref uris, or null if the parameter is absent.
   */
  protected List<String> initParamRefUris(SvcDrvDialog pDialog, HttpServletRequest pRequest) {
    String vRefUris = pRequest.getParameter(PARAM_REFURIS);
    if (vRefUris != null) {
      List<String> vList = new ArrayList<String>();
      // StringTokenizer drops empty tokens, so "a\t\tb" gives [a, b]. An empty value sets an empty
      // list rather than leaving the dialog unchanged.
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
