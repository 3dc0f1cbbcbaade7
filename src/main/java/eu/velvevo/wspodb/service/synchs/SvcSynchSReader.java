/*
 * Prepares a synchronisation dialog from an HTTP request. When the content type is exactly
 * application/fastinfoset, it marks the dialog with the Synch action and gives it an input stream
 * over a buffered copy of the request body. A missing or different content type leaves the dialog
 * unchanged.
 */
package eu.velvevo.wspodb.service.synchs;

import eu.velvevo.commons.stream.bytes.IBlobWritable;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

public class SvcSynchSReader extends ReaderParamsBase {

  /**
   * Construit le paramètre d'entrée spécialisé sur base du contentType.<br/>
   */
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception{
    // The cast assumes the caller passes a SvcSynchSDialog; any other dialog type fails with
    // ClassCastException.
    SvcSynchSDialog vDialog = (SvcSynchSDialog)pDialog;
    String vContentType = pRequest.getContentType();
    
    // String.equals is exact and case-sensitive, so a header carrying parameters such as a charset
    // suffix does not match.
    if((vContentType != null) && vContentType.equals("application/fastinfoset")){
      //synchronisation: le flux entier est recopié en tampon local
      vDialog.setCdAction("Synch");
      IBlobWritable vBlob = new OutputStreamBlob();
      vBlob.writeFrom(pRequest.getInputStream(), false, true);
      vDialog.setParamInput(vBlob.getInputStream(true));
    }   
  }
}
