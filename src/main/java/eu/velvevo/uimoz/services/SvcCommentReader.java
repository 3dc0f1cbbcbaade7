/*
 * Copies comment-service parameters into the dialog, splitting list-valued ones on tab characters.
 * The reference URIs and both exclusion lists are always set, as empty lists when their parameter
 * is missing. The timestamp list is set only when its parameter is present.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.wsp.service.comment.SvcCommentDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcCommentReader extends ReaderParamsBase {
   public static final String PARAM_REFURIS         = "RefUris";
   public static final String PARAM_TEXT            = "Text";
   public static final String PARAM_ORIPATH         = "OriPath";
   public static final String PARAM_TIMESTAMP       = "TimeStamps";
   public static final String PARAM_EXCLUDEXPATH    = "ExcludeXPath";
   public static final String PARAM_EXCLUDEXPATHNS  = "ExcludeXPathNS";

   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
      SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
      vDialog.setParamRefUris(tokenizeStringList(pRequest.getParameter(PARAM_REFURIS)));
      vDialog.setParamExcludeXPathNS(tokenizeStringList(pRequest.getParameter(PARAM_EXCLUDEXPATHNS)));
      vDialog.setParamExcludeXPath(tokenizeStringList(pRequest.getParameter(PARAM_EXCLUDEXPATH)));
      vDialog.setParamOriPath(pRequest.getParameter(PARAM_ORIPATH));
      vDialog.setParamText(pRequest.getParameter(PARAM_TEXT));
      String vTimeStamp = pRequest.getParameter(PARAM_TIMESTAMP);
      // Unlike the string lists, the timestamps stay unset when the parameter is absent.
      if (vTimeStamp != null) {vDialog.setParamTimeStamp(tokenizeLongList(pRequest.getParameter(PARAM_TIMESTAMP)));}
   }

   /**
    * Example: "a\tb\t\tc" yields [a, b, c], because StringTokenizer skips empty tokens between
    * consecutive tabs; a null parameter yields a new empty list.
    */
   protected List<String> tokenizeStringList(String pParam) {
      if (pParam != null) {
         List<String> vList = new ArrayList<String>();
         StringTokenizer vTok = new StringTokenizer(pParam, "\t");
         while (vTok.hasMoreTokens()) {
            vList.add(vTok.nextToken());
         }
         return vList;
      }
      return new ArrayList<String>();
   }
   
   protected List<Long> tokenizeLongList(String pParam) {
      if (pParam != null) {
         List<Long> vList = new ArrayList<Long>();
         StringTokenizer vTok = new StringTokenizer(pParam, "\t");
         while (vTok.hasMoreTokens()) {
            // Every token must parse as a long; a non-numeric token throws NumberFormatException
            // out of initDialogFromServlet.
            vList.add(new Long(vTok.nextToken()));
         }
         return vList;
      }
      return new ArrayList<Long>();
   }
}
