/*
 * Turns the result of an admin-user dialog into an HTTP response, choosing the output from the
 * dialog's action code. A dialog error becomes an error 500. The current-user and display actions
 * write the current user as JSON. The listing and edit actions write a "userList" array, in JSON
 * or XON, from a user browser adapted from the universe's user manager. Each branch parses an
 * optional "options" request parameter as a CDM map, strips the filter keys it understands, and
 * passes the remaining entries to each user's writeToJson as serialization options; a write
 * failure sets status 500 and is logged rather than rethrown.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.UserType;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.adminuser.SvcAdminUserDialog;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminUserSender extends SenderHttpResponseBase {
   @Override
   public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcAdminUserDialog vDialog = (SvcAdminUserDialog) pDialog;
      // The error check runs before any content type or writer is touched, so a failed dialog
      // never gets a partial body from the branches below.
      if (vDialog.getError() != null) {
         sendError500(vDialog.getError(), pResp);
      } else {
         String vCdAction = pDialog.getCdAction();
         // ------------- user courant ------------
         if ("CurrentUser".equals(vCdAction) || "UpdateCurrentUser".equals(vCdAction)) {
            pResp.setContentType("text/plain; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            // When the options parameter is absent, vOptions stays null and null is what reaches
            // Options.mapToOptions.
            final String vOptionsStr = pReq.getParameter("options");
            @SuppressWarnings("unchecked")
            final Map<String, Object> vOptions = vOptionsStr != null ? (Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr) : null;
            try {
               IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
               // The user is written as the whole body with no wrapping object, unlike the Display
               // branch, which nests it under a "user" key.
               vDialog.getCurrentUser().writeToJson(vJsonWriter, Options.mapToOptions(vOptions));
            } catch (Exception e) {
               // A failure is reported only through the status and the log; the exception is not
               // rethrown, so the caller returns normally.
               pResp.setStatus(500);
               LogMgr.publishException(e);
            } finally {
               vWriter.close();
            }
         }
         // ------------- display user ------------
         else if ("Display".equals(vCdAction)) {
            pResp.setContentType("text/plain; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            final String vOptionsStr = pReq.getParameter("options");
            @SuppressWarnings("unchecked")
            Map<String, Object> vOptions = vOptionsStr != null ? (Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr) : null;
            try {
               final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
               // The wrapping object is always opened and closed, so when there is no current user
               // the body is an empty object instead of an error.
               vJsonWriter.startObject();
               final IUser vUser = vDialog.getCurrentUser();
               if (vUser != null) {
                  vJsonWriter.key("user");
                  vUser.writeToJson(vJsonWriter, Options.mapToOptions(vOptions));
               }
               vJsonWriter.endObject();
               vWriter.close();
            } catch (Exception e) {
               pResp.setStatus(500);
               LogMgr.publishException(e);
            } finally {
               vWriter.close();
            }
         }
         // ------------ user listing ----------
         else if ("List".equals(vCdAction) || "Create".equals(vCdAction) || "Update".equals(vCdAction) || "Drop".equals(vCdAction)) {
            // format=xon switches both the content type and the serializer; any other value, or no
            // value, gives JSON served as text/plain.
            boolean vXon = "xon".equals(pReq.getParameter("format"));
            pResp.setContentType(vXon ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            final String vOptionsStr = pReq.getParameter("options");
            @SuppressWarnings("unchecked")
            final Map<String, Object> vOptions = vOptionsStr != null ? (Map<String, Object>) CdmObjectBuilder.parseCdm(vOptionsStr) : null;
            try {
               final IJsonSerializer vJsonWriter = vXon ? new XonSerializer(vWriter) : new JsonSerializer(vWriter);
               vJsonWriter.startObject();
               Iterator<IUser> vList = null;

               // remove() consumes each filter key from the parsed map, so those keys never reach
               // writeToJson as serialization options; maxResults is removed the same way before
               // the map is converted.
               if (vOptions != null) { // Gestion des demandes d'usagers personnalisées :
                  final String vFirstChars = (String) vOptions.remove("firstChars"); // critère de filtrage basique
                  final String vFilterType = (String) vOptions.remove("filterType"); // filtre sur le type d'usager (null si ignoré)
                  final String[] vFilterGroupsMembers = ObjectConverter.getStringList(vOptions.remove("filterGroupsMembers")); // filtre sur les
                                                                                                                              // groupes auxquels
                                                                                                                              // les usagers listés
                                                                                                                              // doivent
                                                                                                                              // appartenir (null
                                                                                                                              // si ignoré)
                  if (vFirstChars != null) {
                     // UserType.valueOf throws for a name that is not a constant; that lands in
                     // the catch below and yields status 500.
                     UserType vType = vFilterType != null ? UserType.valueOf(vFilterType) : null;
                     // A firstChars prefix takes precedence, with the type and group filters
                     // applied alongside it; otherwise either of those filters alone selects the
                     // filtered listing.
                     vList = vDialog.getUniverse().getUserMgr().getAdapted(IUserBrowser.class).listUsersStartWith(vFirstChars, vType, vFilterGroupsMembers, true);
                  } else if ((vFilterType != null) || (vFilterGroupsMembers != null)) {
                     UserType vType = vFilterType != null ? UserType.valueOf(vFilterType) : null;
                     vList = vDialog.getUniverse().getUserMgr().getAdapted(IUserBrowser.class).listUsers(vType, vFilterGroupsMembers, true);
                  }
               }

               // Falls back to every user when there were no options, or when the options held
               // none of the three filter keys.
               if (vList == null) {
                  vList = vDialog.getUniverse().getUserMgr().getAdapted(IUserBrowser.class).listAllUsers();
               }

               if (vList != null) {
                  // Without options the limit is 0, and any value of 0 or less writes the whole
                  // iterator with no "more" flag.
                  int vMaxResults = vOptions != null ? ObjectConverter.getInt(vOptions.remove("maxResults")) : 0;
                  final Object[] vOptionsArray = Options.mapToOptions(vOptions);

                  vJsonWriter.key("userList");
                  if (vMaxResults > 0) {
                     vJsonWriter.startArray();
                     int vCount = 0;
                     while (vList.hasNext()) {
                        // Example: with maxResults 2 and three users, two are written, the third
                        // hasNext finds the count equal to 2, the count becomes -1, and "more":
                        // true follows the array; with exactly two users the loop ends on hasNext
                        // and no flag is written.
                        if (vMaxResults == vCount) { // Attention, l'itérateur n'est pas bufferisé pour un
                                                     // getAllUsers(). Il peut resté 1 usager ou plus...
                           vCount = -1;
                           break;
                        }
                        vList.next().writeToJson(vJsonWriter, vOptionsArray);
                        vCount++;
                     }
                     vJsonWriter.endArray();
                     // -1 is the sentinel meaning the limit cut the list short.
                     if (vCount == -1) {
                        vJsonWriter.key("more").valBoolean(true);
                     }
                  } else {
                     vJsonWriter.startArray();
                     while (vList.hasNext()) {
                        vList.next().writeToJson(vJsonWriter, vOptionsArray);
                     }
                     vJsonWriter.endArray();
                  }
               }
               vJsonWriter.endObject();
               vWriter.close();
            } catch (Exception e) {
               pResp.setStatus(500);
               LogMgr.publishException(e);
            } finally {
               vWriter.close();
            }
         }
         // ------------------------------------
         else {
            // Any other action code gets a 500 whose message names the unrecognised action.
            sendError500(new LogMsg("Dialog unknown : " + vCdAction), pResp);
         }
      }
   }
}
