/*
 * Sends the result of a brick-provider dialog. An error becomes a 500. GetBrick streams the
 * resolved resource's local file with its length, modification date, MIME type and download name.
 * GetIndex writes one line per listed resource naming its version, optional language and the
 * .brick extension; other action codes write nothing.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.service.brick.SvcBrickProviderDialog;

import java.io.File;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcBrickProviderSender extends SenderHttpResponseBase {
   
   @Override
   public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcBrickProviderDialog vDialog = (SvcBrickProviderDialog) pDialog;
      String vCdAction = vDialog.getCdAction();
      if (vDialog.getError() != null) {
         sendError500(vDialog.getError(), pResp);
      }
      else if (vCdAction.equals("GetBrick")) {
         IRes vRes = vDialog.getRes();
         // A missing resource and a resource without a local file are both answered with 404 and
         // no body.
         if (vRes != null && vRes.getLocalFile() != null) {
            HttpRespGet vGetResult = new HttpRespGet();
            File vFile = vRes.getLocalFile();
            vGetResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(FsMiniFactory.newContentFromCanonicalFile(vFile)));
            vGetResult.setLength((int) vFile.length());
            vGetResult.setLastModifDate(vFile.lastModified());
            vGetResult.setContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vFile.getName()));
            vGetResult.setDownloadNameFile(vFile.getName());
            // The response itself, headers included, is written by HttpRespGet from the values set
            // above.
            vGetResult.sendDialogResult(vDialog, pReq, pResp);
         } else {
            pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
         }
      }
      else if (vCdAction.equals("GetIndex")) {
         pResp.setStatus(HttpServletResponse.SC_OK);
         pResp.setContentType("text/plain; charset=UTF-8");
         Writer vWriter = pResp.getWriter();
         List<IRes> vListRes = vDialog.getListRes();
         for (IRes vRes : vListRes) {
            vWriter.append(vRes.getVersion().toString());
            // Example: version 2.1 with language "fr" gives the line "2.1_fr.brick", and a null or
            // empty language gives "2.1.brick"; this is the same file-name shape the matching
            // reader splits into version and language.
            if (vRes.getLang() != null && vRes.getLang().length() > 0) {
               vWriter.append('_');
               vWriter.append(vRes.getLang());
            }
            vWriter.append(".brick");
            vWriter.append('\n');
         }
      }
   }
}
