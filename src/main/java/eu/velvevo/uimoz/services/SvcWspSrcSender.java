/*
 * Turns the result of a workspace-source dialog into an HTTP response, picking the output from the
 * dialog's action code and, for source-reading actions, from the "format" request parameter.
 * xSendDialogResult is the entry point: it checks the dialog error first, then hands off to one of
 * several outputs. These are the JSON or XML field writers, a streamed blob, a file path, role
 * listings, an item-network walk or an item XML dump. The field writers recurse over child nodes
 * while sharing one IDatasCollector, which each step resets and refills before writing. The
 * item-network walk keeps an explicit stack of Stop objects and collects tracks per target URI
 * before any of them is written.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.HItemDefVersNet.HPointer;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.univers.IWUnivers;
import eu.velvevo.src.transform.TfmParams;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.helpers.util.ObjectConverter;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uses the response helpers of SenderHttpResponseBase (getWriterUTF8, getXmlWriterUTF8,
 * sendError500) for the bodies and errors it produces.
 */
public class SvcWspSrcSender extends SenderHttpResponseBase {

  /**
   * Splits the "targets" parameter; it is static, although it is read through this below.
   */
  protected static Pattern sTargetSeparator = Pattern.compile(";");

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast requires the dialog to be an SvcWspSrcDialog; any other dialog type raises
    // ClassCastException.
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // The three actions share one response path. The dialog error is checked before any format
    // branch, so a failed dialog always yields a 500 here.
    if (vCdAction.equals("GetSrc") || vCdAction.equals("CreateAirItem") || vCdAction.equals("MoveToAir")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
        return;
      }
      ISrcNode vSrcNode = vDialog.getSrcNode();
      String vFormat = pReq.getParameter("format");
      // An absent format parameter falls back to JSON.
      if (vFormat == null || vFormat.equals("JSON")) {
        int vDepth = 0;
        // Depth defaults to 0, which writes only the node itself unless a target forces expansion.
        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
        String vDepthStr = pReq.getParameter("depth");
        if (vDepthStr != null && vDepthStr.length() > 0)
          vDepth = Integer.parseInt(vDepthStr);
        String vTargetsStr = pReq.getParameter("targets");
        String[] vTargets = null;
        if (vTargetsStr != null && vTargetsStr.length() > 0)
          vTargets = this.sTargetSeparator.split(vTargetsStr, 0);

        // JSON is sent with a text/plain content type.
        pResp.setContentType("text/plain; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        try {
          String vFieldKeys = pReq.getParameter("fields");
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          // With no single node, the dialog was asked for several URIs, and the reply is an array
          // in request order.
          if (vSrcNode == null) {
            List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
            if (vSrcNodes == null) {
              sendError500(null, pResp);
              return;
            }
            List<String> vRefUris = vDialog.getParamRefUris();
            vJsonWriter.startArray();
            // The loop bound comes from the requested URIs while the index reads the node list, so
            // both lists must line up. A missing node becomes a JSON null, which keeps positions
            // matching the request.
            for (int i = 0; i < vRefUris.size(); i++) {
              vSrcNode = vSrcNodes.get(i);
              if (vSrcNode != null) {
                // The collector is shared across iterations; without the reset, values from the
                // previous node would be written for this one.
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vSrcNode, vFields);
                writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
              } else {
                vJsonWriter.valNull();
              }
            }
            vJsonWriter.endArray();
          } else {
            SrcFeatureFields.fillFields(vSrcNode, vFields);
            writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
          }
        } finally {
          vWriter.close();
        }
      } else if (vFormat.equals("XML")) {
        // Depth and targets are parsed exactly as in the JSON branch.
        int vDepth = 0;
        String vDepthStr = pReq.getParameter("depth");
        if (vDepthStr != null && vDepthStr.length() > 0)
          vDepth = Integer.parseInt(vDepthStr);
        String vTargetsStr = pReq.getParameter("targets");
        String[] vTargets = null;
        if (vTargetsStr != null && vTargetsStr.length() > 0)
          vTargets = this.sTargetSeparator.split(vTargetsStr, 0);

        pResp.setContentType("text/xml; charset=UTF-8");
        IXmlWriter vXmlWriter = getXmlWriterUTF8(pResp, true);
        try {
          String vFieldKeys = pReq.getParameter("fields");
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          if (vSrcNode == null) {
            List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
            if (vSrcNodes == null) {
              sendError500(null, pResp);
              return;
            }
            List<String> vRefUris = vDialog.getParamRefUris();
            vXmlWriter.writeOpenTag("list");
            for (int i = 0; i < vRefUris.size(); i++) {
              vSrcNode = vSrcNodes.get(i);
              if (vSrcNode != null) {
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vSrcNode, vFields);
                writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
              } else {
                // An empty entry element stands for a missing node, so list positions still match
                // the requested URIs.
                vXmlWriter.writeEmptyTag("entry");
              }
            }
            vXmlWriter.writeCloseTag("list");
          } else {
            SrcFeatureFields.fillFields(vSrcNode, vFields);
            writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
          }
        } finally {
          vXmlWriter.close();
        }
      } else if (vFormat.equals("stream")) {
        if (vSrcNode == null) {
          sendError500(vDialog.getError(), pResp);
          return;
        }
        String vTransform = pReq.getParameter("transform");
        IBlob vBlob;
        String vContentType;
        // The transform parameter is parsed as a UTF-8 query string. If it yields no params or no
        // transformed node, a 500 is sent before any body.
        if (vTransform != null) {
          TfmParams vParams = TfmParams.newTfmParamsByQueryString(vTransform, "UTF-8");
          ISrcNode vTransformed = vParams != null ? SrcFeatureTransform.transformAsNode(vSrcNode, vParams, false) : null;
          // Transformation inconnue (ou sans "transform=") : erreur avant toute écriture du corps.
          if (vTransformed == null) {
            sendError500(new LogMsg("Transformation not found: %s", vTransform), pResp);
            return;
          }
          vBlob = SrcFeatureStreams.wrapSrcAsBlob(vTransformed);
          vContentType = vBlob.getContentType();
        } else {
          vBlob = SrcFeatureStreams.wrapSrcAsBlob(vSrcNode);
          vContentType = vBlob.getContentType();
          // Probing happens only when the blob has no content type of its own and probeContentType
          // is set; the MIME type is then guessed from the source URI.
          if (vContentType == null && Options.isTrue(pReq.getParameter("probeContentType"))) {
            vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vSrcNode.getSrcUri());
          }
        }
        long vLen = vBlob.getLength();
        // An empty blob is served only when the content status is 1 or 2. For example, length 0
        // with status 0 gives a 404 and no body.
        if (vLen == 0) {
          int vSt = vSrcNode.getContentStatus();
          if (vSt != 1 && vSt != 2) {
            pResp.setStatus(404);
            return;
          }
        }
        // Trashed sources are hidden only when the caller passes srcTrashed as a false value. The
        // check compares the field by identity with Boolean.TRUE.
        if (Options.isFalse(pReq.getParameter("srcTrashed"))) {
          Object vTrashed = SrcFeatureFields.getField(vSrcNode, SrcFeatureHistory.DATAKEY_SRCTRASHED);
          if (vTrashed == Boolean.TRUE) {
            pResp.setStatus(404);
            return;
          }
        }
        // HttpRespGet sends the blob with its length, optional content type and the tree's
        // last-modification time.
        HttpRespGet vResult = new HttpRespGet();
        vResult.setStream(vBlob);
        vResult.setLength(vLen);
        if (vContentType != null)
          vResult.setContentType(vContentType);
        long vLastModif = vSrcNode.getTreeLastModif();
        vResult.setLastModifDate(vLastModif);
        vResult.sendDialogResult(vDialog, pReq, pResp);
        return;
      } else if (vFormat.equals("filePath")) {
        if (vSrcNode == null) {
          sendError500(vDialog.getError(), pResp);
          return;
        }
        // In server mode the file path is never revealed (403), whatever the node.
        if (vDialog.getWorkspace().hGetRepository().isServerMode()) {
          pResp.setStatus(403);
        } else {
          String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcNode);
          if (vFilePath == null) {
            pResp.setStatus(404);
          } else {
            pResp.setContentType("text/plain; charset=UTF-8");
            Writer vWriter = getWriterUTF8(pResp);
            try {
              vWriter.write(vFilePath);
            } finally {
              vWriter.close();
            }
          }
        }
      } else if (vFormat.equals("specifiedRoles")) {
        // The remaining formats delegate with the dialog's single node, which may be null.
        writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
      } else if (vFormat.equals("itemNetJson")) {
        writeItemNetJson(vDialog, vSrcNode, pReq, pResp);
      } else if (vFormat.equals("itemXml")) {
        writeItemXml(vDialog, vSrcNode, pReq, pResp);
      } else {
        // An unrecognised format is logged as a warning and answered with a bare 500.
        LogMgr.publishException("Format unknown : " + vFormat, ILogMsg.LogType.Warning);
        sendError500(null, pResp);
        return;
      }
    } else if (vCdAction.equals("CopyTo") || vCdAction.equals("MoveTo")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
        return;
      }
      // Writes the resulting source URIs separated by tabs with no trailing tab, for example
      // "u1\tu2". An empty list gives an empty body, because vLastIndex is -1 and the loop is
      // skipped.
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      try {
        List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
        int vLastIndex = vSrcNodes.size() - 1;
        for (int i = 0; i <= vLastIndex; i++) {
          ISrcNode vSrcNode = vSrcNodes.get(i);
          vWriter.write(vSrcNode.getSrcUri());
          if (i < vLastIndex)
            vWriter.write('\t');
        }
      } finally {
        vWriter.close();
      }
    } else if (vCdAction.equals("SetSpecifiedRoles")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        // After roles are set, the reply is the same role listing that the specifiedRoles format
        // produces.
        ISrcNode vSrcNode = vDialog.getSrcNode();
        writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
      }
    } else {
      // Any other action gets either the dialog error or an empty text/plain body of length 0.
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        pResp.setContentType("text/plain");
        pResp.setContentLength(0);
      }
    }
  }

  /**
   * Writes a JSON object keyed by account, each value built by writeRolesFor; a null node gives a
   * 500 instead.
   */
  protected void writeSpecifiedRoles(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception, IOException {
    if (pSrcNode == null) {
      sendError500(pDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IRolesSpecifier vRoleSpecifier = pSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    String vForUser = pReq.getParameter("forUser");
    try {
      vJsonWriter.startObject();
      // writeRolesFor replaces the thread user for each account, so the caller's user is saved
      // here and restored in the finally block, even when writing fails.
      IUser vCurrentUser = ThreadUser.getUser();
      try {
        IWUnivers vUniverse = pDialog.getUniverse();
        // forUser limits the output to that one account, whether or not it is among the declared
        // users.
        if (vForUser != null) {
          writeRolesFor(vForUser, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
        } else {
          for (String vAccount : vRoleSpecifier.getDeclaredUsers()) {
            writeRolesFor(vAccount, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
          }
        }
      } finally {
        ThreadUser.setUser(vCurrentUser);
      }
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }
  }

  /**
   * Writes allowed and denied roles straight from the specifier. Inherited roles are computed with
   * the account installed as thread user, because SrcFeatureRoles.getInheritedRoles takes no user
   * argument. An account the universe does not know gets "userUnknown": true and no inherited
   * roles. The caller must restore the thread user afterwards.
   */
  protected void writeRolesFor(String pAccount, ISrcNode pSrcNode, IRolesSpecifier pRoleSpecifier, IWUnivers pUniverse, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.key(pAccount).startObject();
    pJsonWriter.key("allowedRoles").valArray(pRoleSpecifier.getAllowedRoles(pAccount));
    pJsonWriter.key("deniedRoles").valArray(pRoleSpecifier.getDeniedRoles(pAccount));
    IUser vUser = pUniverse.getUser(pAccount);
    if (vUser != null) {
      ThreadUser.setUser(vUser);
      pJsonWriter.key("inheritedRoles").valArray(SrcFeatureRoles.getInheritedRoles(pSrcNode));
    } else {
      pJsonWriter.key("userUnknown").valBoolean(true);
    }
    pJsonWriter.endObject();
  }

  /**
   * Writes the node's non-null fields as one JSON object. It then nests the children under "ch",
   * recursing with the same collector, so the fields must be written before the children refill
   * it.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IJsonSerializer pJsonWriter, int pDepth, String[] pUriTargets) throws Exception {
    pJsonWriter.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    // Children are listed while depth is positive or the node passes isInTagerts. Each child gets
    // depth minus one, so with depth 1 the root's children are written but grandchildren appear
    // only under target nodes; depth may go negative.
    if ((pDepth > 0) || isInTagerts(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if (vCh != null && vCh.size() > 0) {
        pJsonWriter.key("ch");
        pJsonWriter.startArray();
        for (ISrcNode vNode : vCh) {
          try {
            // After this call returns, the collector holds the child's data, not the parent's,
            // which is why the parent's fields are emitted first.
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pJsonWriter, pDepth - 1, pUriTargets);
          } catch (Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pJsonWriter.endArray();
      }
    }
    pJsonWriter.endObject();
  }

  /**
   * XML counterpart of the JSON writer: fields become attributes of an entry element and children
   * become nested entries.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IXmlWriter pWriter, int pDepth, String[] pUriTargets) throws Exception {
    pWriter.writeStartTag("entry");
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        // Arrays, collections, maps and IJsonisable values cannot be plain attribute text, so each
        // is serialised to a JSON string inside the attribute.
        if (vValue.getClass().isArray() || vValue instanceof Collection || vValue instanceof Map || vValue instanceof IJsonisable) {
          pWriter.writeAttribute(vKey, new JsonSerializer().val(vValue).getAppendable().toString());
        } else {
          pWriter.writeAttribute(vKey, vValue.toString());
        }
      }
    }
    if ((pDepth > 0) || isInTagerts(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if (vCh != null && vCh.size() > 0) {
        // When children exist, the start tag is closed and the children are nested inside; every
        // other case ends the entry as an empty element.
        pWriter.writeEndOpenTag();
        for (ISrcNode vNode : vCh) {
          try {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pWriter, pDepth - 1, pUriTargets);
          } catch (Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pWriter.writeCloseTag("entry");
      } else {
        pWriter.writeEndEmptyTag();
      }
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * Writes {"src": root fields, "lnks": [...]}. With a target request and a non-zero maxDepth,
   * lnks holds the targets reached through a depth-first walk of item networks; otherwise it holds
   * the root's direct links.
   */
  protected void writeItemNetJson(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IHWorkspace vWsp = pDialog.getWorkspace();
    String vFieldsStr = pReq.getParameter("fields");
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldsStr);
    String vDirStr = pReq.getParameter("dir");
    // Only "asc" selects direction -1; any other value, or none, selects 1.
    int vDir = (vDirStr != null && vDirStr.equals("asc")) ? -1 : 1;
    boolean vMergeLinks = Options.isTrue(pReq.getParameter("mergeLinks"));

    IHReqItNetBase vReq = (IHReqItNetBase) vWsp.hCreateReqItemNet(IHReqItNetBase.class);
    String vLinksStr = pReq.getParameter("linksAllowed");
    // An absent or empty linksAllowed parameter sets no link-name filter.
    vReq.setFilters(vDir, (vLinksStr != null && vLinksStr.length() > 0) ? LinkNameFilter.compileFormula(vLinksStr) : null);
    String vItemSgnStr = pReq.getParameter("itemTargeted");
    ISearchRequestCompiled vTargetReq = null;
    ISearchContext vReqContext = null;
    if (vItemSgnStr != null && vItemSgnStr.length() > 0) {
      // The itemTargeted parameter carries an XML search request. It is compiled once, and its
      // context is reused for every match in this call.
      vTargetReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(vItemSgnStr)), vWsp.findNodeByUri(""));
      vReqContext = vTargetReq.newContext();
    }
    int vMaxDepth = ObjectConverter.getInt(pReq.getParameter("maxDepth"));
    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);

    try {
      SrcFeatureFields.fillFields(pSrcNode, vFields);
      vJsonWriter.startObject();
      vJsonWriter.key("src");
      // The root is written with depth 0 and no targets, so it never lists its children here.
      writeFields(pSrcNode, vFields, vJsonWriter, 0, null);
      // A maxDepth of 0 sends a targeted request down the direct-link branch, where the target
      // only filters the root's own links.
      if (vTargetReq != null && vMaxDepth != 0) {
        int vMaxTracks = ObjectConverter.getInt(pReq.getParameter("maxTracks"));
        HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(pSrcNode.getSrcUri(), vReq);
        if (vItNet != null) {
          // Maps each matched target URI to its tracks. A track is an array of cloned Stops whose
          // last item is the target.
          Map<String, Stop[][]> vResults = new HashMap<>();
          // Stop objects are reused across pushes and reset by init; the array grows by one slot
          // only when the walk first gets that deep.
          Stop[] vStack = new Stop[] { new Stop() };
          int vStackOffset = 0;
          vStack[0].init(vItNet);
          // Depth-first walk of the item network, recording the tracks leading to items matching the target request
          while (vStackOffset >= 0) {
            Stop vStop = vStack[vStackOffset];
            HPointer vPointer = vStop.gotoNextPointer();
            while (vPointer != null) {
              // Skips a destination that is already the current item of a stop below the top, that
              // is, a node already on the current path.
              if (Stop.isInCycle(vStack, vStackOffset, vPointer.fUriDest)) {
                vPointer = vStop.gotoNextPointer();
              } else {
                // The node is stored in the stop before matching, so addSolution and later output
                // can read it from the track.
                ISrcNode vNode = vStop.fCurrentItem = vWsp.findNodeByUri(vPointer.fUriDest);
                if (vNode == null) {
                  // Links whose destination node cannot be found are skipped.
                  vPointer = vStop.gotoNextPointer();
                } else if (SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
                  // The track size is offset + 1 so that it includes the current stop, whose item
                  // is the match.
                  Stop.addSolution(vStack, vStackOffset + 1, vResults, vMaxTracks);
                  vPointer = vStop.gotoNextPointer();
                } else if (vStackOffset < vMaxDepth) {
                  vItNet = vWsp.hGetItemDefVersNet(vNode.getSrcUri(), vReq);
                  if (vItNet == null) {
                    vPointer = vStop.gotoNextPointer();
                  } else {
                    vStackOffset++;
                    if (vStackOffset == vStack.length) {
                      vStack = Arrays.copyOf(vStack, vStackOffset + 1);
                      vStack[vStackOffset] = new Stop();
                    }
                    vStack[vStackOffset].init(vItNet);
                    // Breaking with a non-null pointer skips the pop below, so the next outer pass
                    // works on the newly pushed stop.
                    break;
                  }
                } else {
                  vPointer = vStop.gotoNextPointer();
                }
              }
            }
            // An exhausted stop is popped, and the parent's next gotoNextPointer resumes after the
            // link that led here. The walk ends when the offset reaches -1.
            if (vPointer == null) {
              vStackOffset--;
            }
          }
          if (vResults.size() > 0) {
            vJsonWriter.key("lnks").startArray();
            for (Stop[][] vTracks : vResults.values()) {
              try {
                // Every track in an entry shares its target URI, so the target node is read from
                // the last stop of the first track.
                Stop[] vFirstTrack = vTracks[0];
                ISrcNode vNode = vFirstTrack[vFirstTrack.length - 1].fCurrentItem;
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vNode, vFields);
                vJsonWriter.startObject();
                vJsonWriter.key("src");
                writeFields(vNode, vFields, vJsonWriter, 0, null);
                vJsonWriter.key("via").startArray();
                for (int k = 0; k < vTracks.length; k++) {
                  Stop vTrack[] = vTracks[k];
                  // A null slot ends the track list of this entry.
                  if (vTrack == null)
                    break;
                  vJsonWriter.startArray();
                  int vLast = vTrack.length - 1;
                  // For a path root -a-> B -b-> target, a track is written as ["a", {B fields},
                  // "b"]. The last stop's item is the target already written under "src", so no
                  // fields follow the last name.
                  for (int i = 0; i <= vLast; i++) {
                    if (vMergeLinks) {
                      // When merging, the last pointer after this one with the same destination is
                      // found first, so the name counts cover every link to that destination.
                      // Destinations are compared by reference.
                      HPointer vLastPointer = vTrack[i].fCurrentPointer;
                      HPointer vNextP = vLastPointer.fNextPointer;
                      while (vNextP != null) {
                        if (vNextP.fUriDest == vLastPointer.fUriDest) {
                          vLastPointer = vNextP;
                        }
                        vNextP = vNextP.fNextPointer;
                      }
                      writeItemNetMergedLinkNames(vTrack[i].fItemNet, vLastPointer, vJsonWriter);
                    } else {
                      vJsonWriter.valString(vTrack[i].fCurrentPointer.fName);
                    }
                    if (i != vLast) {
                      try {
                        vNode = vTrack[i].fCurrentItem;
                        vFields.resetDatas();
                        SrcFeatureFields.fillFields(vNode, vFields);
                        writeFields(vNode, vFields, vJsonWriter, 0, null);
                      } catch (Exception e) {
                        LogMgr.publishException(e);
                      }
                    }
                  }
                  vJsonWriter.endArray();
                }
                vJsonWriter.endArray();
                vJsonWriter.endObject();
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vJsonWriter.endArray();
          }
        }

      } else {
        // Lists the root's direct links, each filtered by the target request when one exists.
        HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(pSrcNode.getSrcUri(), vReq);
        if (vItNet != null) {
          vJsonWriter.key("lnks").startArray();
          for (HPointer vPointer = vItNet.fFirstPointer; vPointer != null; vPointer = vPointer.fNextPointer) {
            if (vMergeLinks) {
              // Only the last pointer to a given destination is written
              HPointer vNextP = vPointer.fNextPointer;
              // Each time a later pointer shares the destination, the current pointer moves one
              // step and the scan restarts after it. With pointers A→X, B→Z, C→X, A is passed over
              // and B, then C, are written. Reaching the end of the chain breaks the outer loop.
              while (vNextP != null) {
                if (vNextP.fUriDest == vPointer.fUriDest) {
                  vPointer = vPointer.fNextPointer;
                  vNextP = (vPointer == null) ? null : vPointer.fNextPointer;
                } else {
                  vNextP = vNextP.fNextPointer;
                }
              }
              if (vPointer == null)
                break;
            }
            ISrcNode vNode = vWsp.findNodeByUri(vPointer.fUriDest);
            // Links whose destination node cannot be found are dropped. Without a target request,
            // every found link is written.
            if (vNode != null && (vTargetReq == null || SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext))) {
              try {
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vNode, vFields);
                vJsonWriter.startObject();

                vJsonWriter.key("nm");
                if (vMergeLinks) {
                  writeItemNetMergedLinkNames(vItNet, vPointer, vJsonWriter);
                } else {
                  vJsonWriter.valString(vPointer.fName);
                }
                vJsonWriter.key("src");
                writeFields(vNode, vFields, vJsonWriter, 0, null);
                vJsonWriter.endObject();
              } catch (Exception e) {
                // A failing link is logged, and the loop moves on to the next pointer.
                LogMgr.publishException(e);
              }
            }
          }
          vJsonWriter.endArray();
        }
      }
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }
  }

  /**
   * Writes one link as {"nm", "src"}. When merging, it writes nothing if a later pointer shares
   * the destination, so only the last one of that destination is written. Any exception is logged
   * rather than thrown.
   */
  protected void writeItemNetTarget(HItemDefVersNet pItNet, HPointer pPointer, boolean pMergeLinks, IJsonSerializer pJsonWriter, IHWorkspace pWsp, IDatasCollector pFields) {
    try {
      if (pMergeLinks) {
        HPointer vNextP = pPointer.fNextPointer;
        while (vNextP != null) {
          if (vNextP.fUriDest == pPointer.fUriDest)
            return;
          vNextP = vNextP.fNextPointer;
        }
      }
      ISrcNode vNode = pWsp.findNodeByUri(pPointer.fUriDest);
      pFields.resetDatas();
      SrcFeatureFields.fillFields(vNode, pFields);
      pJsonWriter.startObject();

      pJsonWriter.key("nm");
      if (pMergeLinks) {
        writeItemNetMergedLinkNames(pItNet, pPointer, pJsonWriter);
      } else {
        pJsonWriter.valString(pPointer.fName);
      }
      pJsonWriter.key("src");
      writeFields(vNode, pFields, pJsonWriter, 0, null);
      pJsonWriter.endObject();

    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * One level of the item-network walk: the network being scanned, the pointer being followed, and
   * the node at that pointer's destination.
   */
  protected static class Stop implements Cloneable {
    protected HItemDefVersNet fItemNet;
    protected HPointer fCurrentPointer;
    /**
     * Set by the walk after the cycle check and cleared by gotoNextPointer, so it always belongs
     * to the current pointer.
     */
    protected ISrcNode fCurrentItem;

    /**
     * Checks only the first pStackSize stops, whose current items form the path walked so far.
     */
    public static boolean isInCycle(Stop[] pStack, int pStackSize, String pSrcUri) {
      for (int i = 0; i < pStackSize; i++) {
        if (pStack[i].fCurrentItem.getSrcUri().equals(pSrcUri))
          return true;
      }
      return false;
    }

    /**
     * Records the stack as a track to the matched target, keeping at most pMaxTracks tracks per
     * target. A track with the same first item and the same last item network as a stored one is
     * kept only if it is shorter. When the list is full, the new track replaces the longest stored
     * track that is longer than it.
     */
    public static void addSolution(Stop[] pStack, int pStackSize, Map<String, Stop[][]> pResults, int pMaxTracks) {
      Stop vLastStop = pStack[pStackSize - 1];
      String vTargetUri = vLastStop.fCurrentItem.getSrcUri();
      Stop[][] vResults = pResults.get(vTargetUri);
      if (vResults == null) {
        vResults = new Stop[0][];
        pResults.put(vTargetUri, vResults);
      }
      // Fills the first empty slot, or applies the same-route rule to each stored track.
      for (int i = 0; i < vResults.length; i++) {
        Stop[] vOldTrack = vResults[i];
        if (vOldTrack == null) {
          vResults[i] = makeTrack(pStack, pStackSize);
          return;
        }
        // Same start item and same last item network: only the shorter of the two tracks survives,
        // and the return ends the search either way.
        if (vOldTrack[0].fCurrentItem.getSrcUri().equals(pStack[0].fCurrentItem.getSrcUri()) && vLastStop.fItemNet.getSrcUri().equals(vOldTrack[vOldTrack.length - 1].fItemNet.getSrcUri())) {
          if (pStackSize < vOldTrack.length) {
            vResults[i] = makeTrack(pStack, pStackSize);
          }
          return;
        }
      }
      // A new array is stored back in the map, because Arrays.copyOf does not grow the old one in
      // place.
      if (vResults.length < pMaxTracks) {
        vResults = Arrays.copyOf(vResults, vResults.length + 1);
        vResults[vResults.length - 1] = makeTrack(pStack, pStackSize);
        pResults.put(vTargetUri, vResults);
        return;
      }
      // For example, with tracks of lengths 3 and 4 and a full list, a new track of size 2
      // replaces the length-4 one; a new track of size 4 is discarded.
      int vMaxDepth = pStackSize;
      int vIdx = -1;
      for (int i = 0; i < vResults.length; i++) {
        if (vResults[i].length > vMaxDepth) {
          vMaxDepth = vResults[i].length;
          vIdx = i;
        }
      }
      if (vIdx >= 0) {
        vResults[vIdx] = makeTrack(pStack, pStackSize);
      }
    }

    /**
     * Clones each stop so that the recorded track keeps its pointer and item while the live stack
     * moves on.
     */
    protected static Stop[] makeTrack(Stop[] pStack, int pStackSize) {
      Stop[] vNewTrack = new Stop[pStackSize];
      for (int i = 0; i < pStackSize; i++) {
        vNewTrack[i] = pStack[i].cloneStop();
      }
      return vNewTrack;
    }

    public Stop() {
    }

    /**
     * Clearing the pointer makes the next gotoNextPointer start from the network's first pointer.
     */
    public void init(HItemDefVersNet pItemNet) {
      fItemNet = pItemNet;
      fCurrentPointer = null;
      fCurrentItem = null;
    }

    /**
     * Returns null once the pointer chain is exhausted, which the walk uses as the signal to pop.
     */
    public HPointer gotoNextPointer() {
      if (fCurrentPointer == null) {
        fCurrentPointer = fItemNet.fFirstPointer;
      } else {
        fCurrentPointer = fCurrentPointer.fNextPointer;
      }
      fCurrentItem = null;
      return fCurrentPointer;
    }

    /**
     * Stop implements Cloneable, so clone() succeeds and this returns a shallow copy that shares
     * the network, pointer and node references.
     */
    public Stop cloneStop() {
      try {
        return (Stop) clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
  }

  /**
   * Counts the pointers from the first one up to pPointer that share its destination (compared by
   * reference), grouped by name (also by reference), and writes name to count. With earlier links
   * to X named a, b, a and pPointer named a, the output is {"b":1,"a":3}. Other names come first,
   * newest group first, and pPointer's name comes last.
   */
  protected void writeItemNetMergedLinkNames(HItemDefVersNet pItNet, HPointer pPointer, IJsonSerializer pJsonWriter) throws Exception {
    HPointer vPrevP = pItNet.fFirstPointer;
    int vCountThisName = 1;
    OtherLinkName vOtherLinks = null;
    while (vPrevP != pPointer) {
      if (vPrevP.fUriDest == pPointer.fUriDest) {
        if (vPrevP.fName != pPointer.fName) {
          OtherLinkName vOther = vOtherLinks;
          while (vOther != null) {
            if (vOther.fName == vPrevP.fName) {
              vOther.fCount++;
              break;
            }
            vOther = vOther.fNext;
          }
          if (vOther == null) {
            vOther = new OtherLinkName();
            vOther.fName = vPrevP.fName;
            vOther.fCount = 1;
            vOther.fNext = vOtherLinks;
            vOtherLinks = vOther;
          }
        } else {
          vCountThisName++;
        }
      }
      vPrevP = vPrevP.fNextPointer;
    }
    pJsonWriter.startObject();
    OtherLinkName vOther = vOtherLinks;
    while (vOther != null) {
      pJsonWriter.key(vOther.fName).valNumber(vOther.fCount);
      vOther = vOther.fNext;
    }
    pJsonWriter.key(pPointer.fName).valNumber(vCountThisName);
    pJsonWriter.endObject();
  }

  /**
   * Linked-list node holding the running count for one other link name in
   * writeItemNetMergedLinkNames.
   */
  protected static class OtherLinkName {
    protected String fName;
    protected int fCount;
    protected OtherLinkName fNext;
  }

  /**
   * Writes a dataItem element holding the workspace code, an optional title, the item's own
   * serialisation and a res element describing the content.
   */
  protected void writeItemXml(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setContentType("text/xml; charset=UTF-8");
    Writer vW = getWriterUTF8(pResp);
    IXmlWriter vWriter = new XmlWriterAppendable(vW);
    try {
      IItem vItem = pSrcNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
      vWriter.writeStartTag("dataItem");
      vWriter.writeAttribute("wsp", pDialog.getWorkspace().hGetCodeWorkspace());
      if (pDialog.getWorkspace().hGetTitleWorkspace() != null) {
        vWriter.writeAttribute("wspTitle", pDialog.getWorkspace().hGetTitleWorkspace());
      }
      // The start tag must be closed here because the item writes itself directly to the
      // underlying Writer, bypassing the XML writer.
      vWriter.writeEndOpenTag();

      vItem.writeItem(vW);
      // Status 1 reports the node's own size; status 2 reports the size of the child named by
      // getContentName, only if that child's status is positive. Any other status writes len="0"
      // and no update time.
      int vSt = pSrcNode.getContentStatus();
      if (vSt == 1) {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", Long.toString(pSrcNode.getContentSize()));
        vWriter.writeAttribute("updt", Long.toString(pSrcNode.getTreeLastModif()));
        vWriter.writeEndEmptyTag();

      } else if (vSt == 2) {
        vWriter.writeStartTag("res");
        ISrcNode vMainRes = pSrcNode.findNodeChild(pSrcNode.getContentName());
        if (vMainRes.getContentStatus() > 0) {
          vWriter.writeAttribute("len", Long.toString(vMainRes.getContentSize()));
        }
        vWriter.writeAttribute("updt", Long.toString(pSrcNode.getTreeLastModif()));
        vWriter.writeEndEmptyTag();

      } else {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", "0");
        vWriter.writeEndEmptyTag();
      }

      vWriter.writeCloseTag("dataItem");
    } finally {
      vWriter.close();
    }
  }

  /**
   * Returns true when SrcFeatureUris.isAncestor holds between the URI and at least one target;
   * null targets never match.
   */
  protected boolean isInTagerts(String pSrcUri, String[] pTargets) {
    if (pTargets == null)
      return false;
    for (String vTarget : pTargets) {
      if (SrcFeatureUris.isAncestor(pSrcUri, vTarget))
        return true;
    }
    return false;
  }

}
