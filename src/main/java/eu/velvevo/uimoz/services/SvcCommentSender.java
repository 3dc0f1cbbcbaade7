/*
 * Serialises a comment dialog as one JSON object. It holds the synchronisation and permission
 * flags, the context user's account, a threadArray with one entry per reference URI carrying its
 * sync timestamp and comment threads, and a permArray giving each reference URI its permission
 * flags. A dialog error is sent as a 500 instead, and an exception during writing is rethrown to
 * the caller.
 */
package eu.velvevo.uimoz.services;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.comment.CommentThread;
import eu.velvevo.wsp.service.comment.CommentThreadList;
import eu.velvevo.wsp.service.comment.SvcCommentDialog;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcCommentSender extends SenderHttpResponseBase {
   
   @Override
   public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcCommentDialog vDialog = (SvcCommentDialog) pDialog;
      if (vDialog.getError() != null) {
         sendError500(vDialog.getError(), pResp);
      } else {
         // The content type names no charset; the bytes come from the UTF-8 writer that
         // getWriterUTF8 returns.
         pResp.setContentType("application/json");
         Writer vWriter = getWriterUTF8(pResp);
         try {
            IJsonSerializer vJson = new JsonSerializer(vWriter);
            Map<String, CommentThreadList> vAnnots  = vDialog.getComments();
            Map<String, Map<String, Boolean>> vPerms = vDialog.getPermissions();
            vJson.startObject();   
            vJson.key("synchronizedResponse");
            vJson.valBoolean(vDialog.getSynchronizedReponse());
            vJson.key("hasPermission");
            vJson.valBoolean(vDialog.getHasPerm()); 
            vJson.key("user");
            vJson.valString(vDialog.getContextUser().getAccount());
            vJson.key("threadArray");
            vJson.startArray();
            // Entries appear in the key iteration order of the map the dialog returns.
            for (String vAnnotRefUri : vAnnots.keySet()) {
               vJson.startObject();
               vJson.key("refUri");
               vJson.valString(vAnnotRefUri);
               vJson.key("syncTimeStamp");
               // Each reference URI carries the timestamp of its own thread list, not one shared
               // value.
               vJson.valNumber(vAnnots.get(vAnnotRefUri).getTimeStamp());
               vJson.key("threads");  
               vJson.startArray();
               for(Iterator<CommentThread> vIterator = vAnnots.get(vAnnotRefUri).iterator(); vIterator.hasNext();) { 
                  vIterator.next().toJson(vJson);
               }
               vJson.endArray(); 
               vJson.endObject();
            }
            vJson.endArray();  
            vJson.key("permArray"); 
            vJson.startArray();
            for (String vRefUri : vPerms.keySet()) {
               vJson.startObject();     
               vJson.key("refUri");     
               vJson.valString(vRefUri);  
               vJson.key("perms");   
               vJson.startObject();      
               for (String vPermKey : vPerms.get(vRefUri).keySet()) {
                  // Permission keys are cut to the part after the first "#" and dots become
                  // underscores, so "ns#write.comment" becomes "write_comment"; a key without "#"
                  // is kept whole, since indexOf returns -1 and the substring starts at 0.
                  vJson.key(vPermKey.substring(vPermKey.indexOf("#")+1).replace('.', '_'));         
                  vJson.valBoolean(vPerms.get(vRefUri).get(vPermKey).booleanValue());
               }
               vJson.endObject(); 
               vJson.endObject();    
            } 
            vJson.endArray();    
            vJson.endObject();
            vWriter.close();
         } catch (Exception e) {
            // Not closed here: an uncommitted response can still be reset into an error 500.
            throw e;
         }
      }
   }
}
