/*
 * Decodes the residual URL path into a brick-provider request: a path ending in /index.txt asks
 * for the index of a key, and any other path asks for one brick by key, version and optional
 * language.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.brick.SvcBrickProviderDialog;

import javax.servlet.http.HttpServletRequest;

public class SvcBrickProviderReader extends ReaderParamsBase {
      
   public static final String INDEX                = "/index.txt";
   public static final String PARAM_COMMENT        = "comment";
   
   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      SvcBrickProviderDialog vDialog = (SvcBrickProviderDialog) pDialog;
      pResidualPath = HUrl.decodeURI(pResidualPath, pRequest.getCharacterEncoding());
      if (pResidualPath.endsWith(INDEX)) {
         pDialog.setCdAction("GetIndex");
         // Example: "/abc/index.txt" gives key "abc" after the leading slash and the suffix are
         // stripped.
         String vKey = pResidualPath.substring(1, pResidualPath.length() - INDEX.length());
         vDialog.setParam(vKey);
         return;
      } else {
         pDialog.setCdAction("GetBrick");
         // Example: "/abc/2.1_fr.brick" gives key "abc", version "2.1" and language "fr", while
         // "/abc/2.1" gives version "2.1" and no language; the underscore search starts at the
         // slash after the key, so an underscore inside the key is not read as the language
         // separator.
         int vSlashOffset  = pResidualPath.indexOf('/', 1) ;
         String vKey = pResidualPath.substring(1, vSlashOffset);
         int vUnderscoreOffset = pResidualPath.indexOf('_', vSlashOffset);
         String vVersion = vUnderscoreOffset < 0 ? pResidualPath.substring(vSlashOffset + 1) : pResidualPath.substring(vSlashOffset + 1, vUnderscoreOffset);
         String vLang = vUnderscoreOffset < 0 ? null : pResidualPath.substring(vUnderscoreOffset + 1, pResidualPath.indexOf('.', vUnderscoreOffset));
         
         vDialog.setParam(vKey);
         vDialog.setParamVersion(vVersion);
         vDialog.setParamLang(vLang);
      }
   }

   @Override
   public boolean isInitFromServletFullyHandled() {
      return true;
   }
}
