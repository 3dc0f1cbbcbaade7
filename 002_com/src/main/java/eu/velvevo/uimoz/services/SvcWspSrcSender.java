/*
 * Turns the result of a source dialog into an HTTP response, chosen first by the dialog's action
 * code and, for GetSrc, by the "format" query parameter. For JSON and XML it fills one fields
 * collector per node and writes it recursively, going into children while depth remains or the
 * node's URI matches one of the semicolon-separated targets. The stream and download formats wrap
 * the node content, optionally transformed, in a WResultatGet that sends it. The filePath format
 * returns a local path unless the repository runs in server mode, and specifiedRoles reports
 * per-account role settings. CopyTo and MoveTo list resulting URIs; other actions reply empty
 * unless the dialog holds an error.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IRolesSpecifier;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspSrcSender extends SenderHttpResponseBase
{

  
  /**
   * Conf d'utilisation des FieldsCollectors par défaut pour SrcFieldsFeature... Utilisable si non précisée dans QueryString
   */
  public static String sDefaultFieldKeys = "basis*item";
  
  /**
   * Séparateurs pour les uries servant pour les targets dans le dialog getSrc
   */
  protected static Pattern sTargetSeparator = Pattern.compile(";");
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception
  {
    // Any other dialog type fails here with a ClassCastException.
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if(vCdAction.equals("GetSrc"))
    {
      if(vDialog.getError() != null)
      {
        sendError500(vDialog.getError(), pResp);
      }
      else
      {
        ISrcNode vSrcNode = vDialog.getSrcNode();
        String vFormat = pReq.getParameter("format");
        // A missing format means JSON; an unrecognised value ends in the last branch, which logs a
        // warning and answers 500.
        if(vFormat == null || vFormat.equals("JSON"))
        {
          int vDepth;
          String vDepthStr = pReq.getParameter("depth");
          vDepth = 0;
          // A missing or empty depth means 0, so only nodes matching a target are expanded; a
          // non-numeric value such as "abc" throws NumberFormatException, and negative values act
          // like 0.
          if(vDepthStr != null && vDepthStr.length() > 0) vDepth = Integer.parseInt(vDepthStr);
          
          
          String vTargetsStr = pReq.getParameter("targets");
          String[] vTargets = null;
          if(vTargetsStr != null && vTargetsStr.length() > 0) vTargets = sTargetSeparator.split(vTargetsStr, 0);
          
          // JSON is sent with a text/plain content type.
          hSetContentType(pResp, "text/plain; charset=UTF-8");
          Writer vWriter = hGetWriterUTF8(pResp);
          // The serializer writes through vWriter, which the finally block closes even when
          // writing throws.
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          try
          {
            String vFieldKeys = pReq.getParameter("fields");
            if(vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
            IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            
            // A null single node means a request for several URIs, answered in order from the node
            // list.
            if(vSrcNode == null)
            {
              List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
              if(vSrcNodes == null)
              {
                sendError500(null, pResp);
              }
              else
              {
                List<String> vRefUris = vDialog.getParamRefUris();
                vJsonWriter.startArray();
                // The loop runs over the ref URIs and reads the node list at the same index, so
                // that list must hold at least as many entries as there are ref URIs.
                for(int i = 0; i < vRefUris.size(); i++)
                {
                  vSrcNode = vSrcNodes.get(i);
                  if(vSrcNode != null)
                  {
                    // One collector is reused for every node, so it is reset before each fill to
                    // keep one node's values from showing up in the next.
                    vFields.resetDatas();
                    SrcFeatureFields.fillFields(vSrcNode, vFields);
                    writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
                  }
                  else
                  {
                    // A URI with no node still takes its slot as null, so position i in the array
                    // always answers ref URI i.
                    vJsonWriter.valNull();
                  }
                }
                vJsonWriter.endArray();
              }
            }
            else
            {
              // In the single-node case the collector is fresh, so no reset is needed.
              SrcFeatureFields.fillFields(vSrcNode, vFields);
              writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
            }
          }
          finally
          {
            vWriter.close();
          }
        }
        else if(vFormat.equals("XML"))
        {
          int vDepth;
          String vDepthStr = pReq.getParameter("depth");
          vDepth = 0;
          if(vDepthStr != null && vDepthStr.length() > 0) vDepth = Integer.parseInt(vDepthStr);

          
          String vTargetsStr = pReq.getParameter("targets");
          String[] vTargets = null;
          if(vTargetsStr != null && vTargetsStr.length() > 0) vTargets = sTargetSeparator.split(vTargetsStr, 0);

          hSetContentType(pResp, "text/xml; charset=UTF-8");
          // Unlike the JSON branch, XML is sent as text/xml and written through the base class's
          // XML writer.
          IXmlWriter vXmlWriter = hGetXmlWriterUTF8(pResp, true);
          try
          {
            String vFieldKeys = pReq.getParameter("fields");
            if(vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;
            IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            
            if(vSrcNode == null)
            {
              List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
              if(vSrcNodes == null)
              {
                sendError500(null, pResp);
              }
              else
              {
                List<String> vRefUris = vDialog.getParamRefUris();
  
                // The root element is "list"; an unresolved URI gives an empty "entry" so
                // positions still line up with the ref URIs.
                vXmlWriter.writeOpenTag("list");
                for(int i = 0; i < vRefUris.size(); i++)
                {
                  vSrcNode = vSrcNodes.get(i);
                  if(vSrcNode != null)
                  {
                    vFields.resetDatas();
                    SrcFeatureFields.fillFields(vSrcNode, vFields);
                    writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
                  }
                  else
                  {
                    vXmlWriter.writeEmptyTag("entry");
                  }
                }
                vXmlWriter.writeCloseTag("list");
              }
            }
            else
            {
              SrcFeatureFields.fillFields(vSrcNode, vFields);
              writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
            }
          }
          finally
          {
            vXmlWriter.close();
          }
        }
        else if(vFormat.equals("stream") || vFormat.equals("download"))
        {
          if(vSrcNode == null)
          {
            sendError500(vDialog.getError(), pResp);
          }
          else
          {
            IBlob vBlob;
            String vContentType;
            String vTransform = pReq.getParameter("transform");
            // The transform parameter is read as a query string in UTF-8, and the node is
            // transformed before being wrapped as a blob.
            if(vTransform != null)
            {
              HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString(vTransform, "UTF-8");
              vBlob = SrcFeatureStreams.wrapSrcAsBlob(SrcFeatureTransform.transformAsNode(vSrcNode, vParams, false));
              // With a transform, the content type comes only from the transformed blob, with no
              // guess from the URI.
              vContentType = vBlob.getContentType();
            }
            else
            {
              vBlob = SrcFeatureStreams.wrapSrcAsBlob(vSrcNode);
              vContentType = vBlob.getContentType();
              // Without a transform, a blob that reports no type falls back to a MIME type looked
              // up from the source URI.
              if(vContentType == null) vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vSrcNode.getSrcUri());
            }

            WResultatGet vResult = new WResultatGet();
            vResult.hSetStream(vBlob);
            vResult.hSetContentType(vContentType);
            vResult.hSetLength(vBlob.getLength());
            // The last-modified date is the tree-level date of the node.
            vResult.hSetLastModifDate(vSrcNode.getTreeLastModif());


            if(vFormat.equals("download"))
            {
              String vName = vSrcNode.getContentName();
              // Only a transformed download with a known blob type is renamed: for example
              // "report.xml" with an extension "pdf" found for the new type gives "report.pdf".
              if(vTransform != null && vBlob.getContentType() != null)
              {
                String vExt = MimeMgr.getDefaultMimeMgr().searchExtFromContentType(vBlob.getContentType());
                if(vExt != null)
                {
                  int vLastPoint = vName.lastIndexOf('.');
                  // The check needs a dot after position 0, so a name with no dot or one such as
                  // ".hidden" keeps its name unchanged.
                  if(vLastPoint > 0)
                  {
                    vName = vName.substring(0, vLastPoint + 1).concat(vExt);
                  }
                }
              }
              vResult.hSetDownloadNameFile(vName);
            }
            vResult.sendDialogResult(vDialog, pReq, pResp);
          }
        }
        else if(vFormat.equals("filePath"))
        {
          if(vSrcNode == null)
          {
            sendError500(vDialog.getError(), pResp);
          }
          else
          {
            // In server mode the path is refused with 403 and no body.
            if(vDialog.getWorkspace().hGetRepository().isServerMode())
            {
              pResp.setStatus(403);
            }
            else
            {
              String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcNode);
              if(vFilePath == null)
              {
                // A node with no file path answers 404 with no body.
                pResp.setStatus(404);
              }
              else
              {
                hSetContentType(pResp, "text/plain; charset=UTF-8");
                Writer vWriter = hGetWriterUTF8(pResp);
                try
                {
                  vWriter.write(vFilePath);
                }
                finally
                {
                  vWriter.close();
                }
              }
            }
          }
        }
        else if(vFormat.equals("specifiedRoles"))
        {
          // The node may be null here; writeSpecifiedRoles answers 500 in that case.
          writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
        }
        else
        {
          LogMgr.publishException("Format unknown : "+vFormat, ILogMsg.LogType.Warning);
          sendError500(null, pResp);
        }
      }
    }
    else if(vCdAction.equals("SetSpecifiedRoles"))
    {
      if(vDialog.getError() != null)
      {
        sendError500(vDialog.getError(), pResp);
      }
      else
      {
        ISrcNode vSrcNode = vDialog.getSrcNode();
        
        // After roles are set, the reply is the same JSON as the specifiedRoles format of GetSrc.
        writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
      }
    }
    else if(vCdAction.equals("CopyTo") || vCdAction.equals("MoveTo"))
    {
      if(vDialog.getError() != null)
      {
        sendError500(vDialog.getError(), pResp);
      }
      else
      {
        // The reply lists the URIs of the nodes, separated by tabs with no trailing tab: two nodes
        // "a" and "b" give "a\tb", and an empty list gives an empty body because the last index is
        // -1.
        hSetContentType(pResp, "text/plain; charset=UTF-8");
        Writer vWriter = hGetWriterUTF8(pResp);
        try
        {
          List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
          int vLastIndex = vSrcNodes.size()-1;
          for(int i = 0; i <= vLastIndex; i++)
          {
            ISrcNode vSrcNode = vSrcNodes.get(i);
            vWriter.write(vSrcNode.getSrcUri());
            if(i < vLastIndex) vWriter.write('\t');
          }
        }
        finally
        {
          vWriter.close();
        }
      }
    }
    else
    {
      if(vDialog.getError() != null)
      {
        sendError500(vDialog.getError(), pResp);
      }
      else
      {
        //Ici on n'a pas grand chose à retourner... juste un status 200...
        pResp.setContentType("text/plain");
        // Nothing is written and no status is set here.
        pResp.setContentLength(0);
      }
    }
  }
  
  /**
   * Ecrit les droits sur des roles spécifiés au format JSON (dans un objet avec les roles...)
   */
  protected void writeSpecifiedRoles(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception, IOException
  {
    // Writes one JSON object keyed by account, each holding allowed, denied and either inherited
    // roles or a userUnknown flag. With "forUser" only that account is written; otherwise every
    // account declared on the node's roles specifier is written. The thread user is saved first
    // and restored in a finally block, because writeRolesFor replaces it.
    if(pSrcNode == null)
    {
      sendError500(pDialog.getError(), pResp);
    }
    else
    {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Writer vWriter = hGetWriterUTF8(pResp);
      IRolesSpecifier vRoleSpecifier = pSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      String vForUser = pReq.getParameter("forUser");
      try
      {
        vJsonWriter.startObject();
        IUser vCurrentUser = ThreadUser.getUser();
        try
        {
          IWUnivers vUniverse = pDialog.getUniverse();
          if(vForUser != null)
          {
            writeRolesFor(vForUser, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
          }
          else
          {
            for(String vAccount : vRoleSpecifier.getDeclaredUsers())
            {
              writeRolesFor(vAccount, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
            }
          }
        }
        finally
        {
          // Restores the caller's user even when an account fails, since writeRolesFor leaves the
          // last looked-up user on the thread.
          ThreadUser.setUser(vCurrentUser);
        }
        vJsonWriter.endObject();
      }
      finally
      {
        vWriter.close();
      }
    }
  }
  /**
   * Writes the entry for one account; allowed and denied roles come from the specifier, while
   * inherited roles are computed as that user.
   */
  protected void writeRolesFor(String pAccount, ISrcNode pSrcNode, IRolesSpecifier pRoleSpecifier, IWUnivers pUniverse, IJsonSerializer pJsonWriter) throws Exception
  {
    pJsonWriter.key(pAccount);
    pJsonWriter.startObject();
    
    //RolesSpecifieds
    pJsonWriter.key("allowedRoles").valArray(pRoleSpecifier.getAllowedRoles(pAccount));
    pJsonWriter.key("deniedRoles").valArray(pRoleSpecifier.getDeniedRoles(pAccount));
    
    //InheritedRoles
    IUser vUser = pUniverse.getUser(pAccount);
    // An account the universe does not know gets "userUnknown": true instead of an inheritedRoles
    // array.
    if(vUser != null)
    {
      // The user is not restored here; the caller restores it after all accounts, and each later
      // account overwrites it in the meantime.
      ThreadUser.setUser(vUser); // Pour donner les droits de cet utilisateur au currentUser
      pJsonWriter.key("inheritedRoles").valArray(SrcFeatureRoles.getInheritedRoles(pSrcNode));
    }
    else
    {
      pJsonWriter.key("userUnknown").valBoolean(true);
    }
    pJsonWriter.endObject();
  }
  

  /**
   * Writes one JSON object per node with its non-null fields, plus a "ch" array of child objects
   * when the node is expanded and has children. Depth drops by one each level: with depth 2 the
   * root, its children and its grandchildren are written, and deeper nodes open only if they match
   * a target.
   */
  protected void writeFields(ISrcNode pNode, IFieldsCollector pFields, IJsonSerializer pJsonWriter, int pDepth, String[] pUriTargets) throws Exception
  {
    pJsonWriter.startObject();
    // fields recus en param...
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey())
    {
      Object vValue = pFields.getData(vKey);
      if(vValue != null)
      {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    
    // The node's own fields are written before its children, because the children refill the
    // shared collector and overwrite its data.
    if(pDepth > 0 || isInTagerts(pNode.getSrcUri(), pUriTargets))
    {
      // ses enfants si hasChildren
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if(vCh != null && vCh.size() > 0)
      {
        pJsonWriter.key("ch");
        pJsonWriter.startArray();
        for(ISrcNode vNode : vCh)
        {
          // A child that fails is logged and skipped, and its siblings are still written.
          try
          {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pJsonWriter, pDepth - 1, pUriTargets);
          }
          catch(Exception e)
          {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pJsonWriter.endArray();
      }
    }
    
    pJsonWriter.endObject();
  }
  
  /**
   * Writes the node as an "entry" element whose attributes are its non-null fields. The start tag
   * is left open so attributes can be added, then closed as an empty element or opened for child
   * entries. Depth and targets behave as in the JSON writer.
   */
  protected void writeFields(ISrcNode pNode, IFieldsCollector pFields, IXmlWriter pWriter, int pDepth, String[] pUriTargets) throws Exception
  {
    pWriter.writeStartTag("entry");

    // fields recus en param...
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey())
    {
      Object vValue = pFields.getData(vKey);
      if(vValue != null) pWriter.writeAttribute(vKey, vValue != null ? vValue.toString() : "");
    }
    

    // ses enfants si hasChildren
    if(pDepth <= 0 && !isInTagerts(pNode.getSrcUri(), pUriTargets))
    {
      pWriter.writeEndEmptyTag();
    }
    else
    {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if(vCh != null && vCh.size() > 0)
      {
        pWriter.writeEndOpenTag();
        for(ISrcNode vNode : vCh)
        {
          try
          {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pWriter, pDepth - 1, pUriTargets);
          }
          catch(Exception e)
          {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pWriter.writeCloseTag("entry");
      }
      else
      {
        // An expanded node with no children is also closed as an empty element.
        pWriter.writeEndEmptyTag();
      }
    }
  }
  
  /**
   * Returns false for null targets, and true as soon as SrcFeatureUris.isAncestor holds for the
   * node's URI and any one target.
   */
  protected boolean isInTagerts(String pSrcUri, String[] pTargets)
  {
    if(pTargets == null) return false;
    for(String vTarget : pTargets)
    {
      if(SrcFeatureUris.isAncestor(pSrcUri, vTarget)) return true;
    }
    return false;
  }
}
