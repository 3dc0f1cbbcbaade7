/*
 * Turns the outcome of a workspace administration dialog into an XML HTTP response.
 * xSendDialogResult opens a UTF-8 XML writer and hands it to treatCdAction, which picks a writer
 * method from the dialog's action code; each branch writes one root element such as wspList,
 * wspProviderInfo, infoWsp, allItemsLoaded, sequence, ok or error. Shared helpers add framework
 * versions, the current thread user's account, roles and rights, serialized DOM property elements
 * and JSON field values. The export branch emits groups, then users, then workspaces, writing each
 * workspace after the workspaces it depends on. The static flag sAllowAsynchWspLoading decides
 * whether an unloaded workspace is loaded in a background thread or inside the request.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspHandler;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserBrowser;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class SvcAdminWspSender extends SenderHttpResponseBase {

  /**
   * Static and public, so one value is shared by every instance; false makes InfoWsp-style replies
   * load the workspace within the request and report its final status, true starts a loading
   * thread and answers with status init at once.
   */
  public static boolean sAllowAsynchWspLoading = false;

  /**
   * SAX handler that gathers the key attribute of wspType and wspOption elements into one string,
   * each key followed by a space, so two keys give "k1 k2 " with a trailing space.
   */
  protected class WspTypeHandler extends FragmentSaxHandlerBase {
    protected StringBuilder fListWspTypes = new StringBuilder();

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Both element kinds are appended the same way; an element without a key attribute appends
      // the text null, since getValue returns null and StringBuilder prints it.
      if( pLocalName == "wspType") fListWspTypes.append(pAttributes.getValue("key")).append(" ");
      else if( pLocalName ==  "wspOption") fListWspTypes.append(pAttributes.getValue("key")).append(" ");
      return true;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast requires the dialog to be a SvcAdminWspDialog; any other dialog type throws before
    // the content type is set.
    SvcAdminWspDialog vDialog = (SvcAdminWspDialog) pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    // The writer is obtained before the try so the finally block can close it on both the normal
    // and the failing path.
    IXmlWriter vWriter = hGetXmlWriterUTF8(pResp,true);
    try{
      treatCdAction(vDialog, pReq, pResp, vWriter);
    }
    catch (Exception e) {
      // On failure the status is set to 500 and the exception logged; whatever XML was already
      // written stays in the writer, which the finally block then closes.
      pResp.setStatus(500);
      LogMgr.publishException(e);
      return;
    }
    finally{
      vWriter.close();
    }
  }


  /**
   * Action codes are compared with equals on the literal, so a null action code matches no named
   * branch and falls through to the final ok/error reply.
   */
  protected void treatCdAction(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IXmlWriter pWriter) throws Exception {
    String vCdAction = pDialog.getCdAction();
    // ListTrash lists the trashed workspaces, as List with trashedWsp=true.
    if("List".equals(vCdAction) || "ListTrash".equals(vCdAction)) {
      IRepository vRepos = pDialog.getRepository();
      IWspProvider vWspProv = vRepos.getWspProvider();
      String vFieldKeys = pReq.getParameter("fields");
      // Without a fields parameter the collector stays null and no srcFields element is written
      // for any workspace.
      IFieldsCollector vFields = (vFieldKeys != null) ? FieldsCollectorBuilder.newFieldsCollector(vFieldKeys) : null;
      boolean vWithWspTypes = "true".equals(pReq.getParameter("withWspTypes"));
      boolean vWithWspProperties = "true".equals(pReq.getParameter("withWspProperties"));
      // The trashed list is chosen either by the ListTrash action or by trashedWsp=true on a plain
      // List request.
      boolean vTrashedWsp = "ListTrash".equals(vCdAction) || "true".equals(pReq.getParameter("trashedWsp"));
      pWriter.writeOpenTag("wspList");
      // Write WSP Provider props if any
      Element vWspProvProps = vWspProv.getWspProviderProperties(getOptions(pReq.getParameter("wspProvPropsOpts")));
      if(vWspProvProps != null) serializeElement(vWspProvProps, pWriter);
      // List all WSP
      Iterator<IWspDefinition> vIt = (vTrashedWsp ? vWspProv.getAdapted(ITrashedWspAdapter.class).listTrashedWsp() : vWspProv.iterator());
      // Runs until the iterator is exhausted; the break in the else branch is the only exit.
      while(true) {
        if(vIt.hasNext()) {
          IWspDefinition vWspDef = vIt.next();
          // Definitions the context user cannot read are skipped without any output, so the list
          // only shows readable workspaces.
          if(vWspDef.controlAccess(pDialog.getContextUser(), IWspDefinition.PERM_CONTENT_READ)){
            // The start tag is left open so attributes can follow; it is finished later either by
            // writeEndOpenTag when children follow or by writeEndEmptyTag.
            pWriter.writeStartTag("wsp");
            pWriter.writeAttribute("code", vWspDef.getWspCode());
            if(vWspDef.getWspTitle() != null) pWriter.writeAttribute("title", vWspDef.getWspTitle());
            if(vWithWspTypes){
              WspTypeHandler vHandler = new WspTypeHandler();
              vWspDef.readWspMeta(vHandler);
              pWriter.writeAttribute("wspTypes", vHandler.fListWspTypes.toString());
            }
            // Tracks whether the start tag was closed for children; for example, with no fields
            // output and no properties requested it stays false and the entry ends as an empty wsp
            // element.
            boolean vWspOpen = false;
            if(vFields != null){
              // The buffer comes from a shared pool and is handed back after its content has been
              // copied into the response.
              StringWriter vSw = PoolBuffers.popStringWriter();
              writeSrcFields(vWspDef, vFields, vSw);
              // Only a non-empty field dump opens the wsp element and adds srcFields around it.
              if(vSw.getBuffer().length() > 0) {
                if(!vWspOpen) {
                  pWriter.writeEndOpenTag();
                  vWspOpen = true;
                }
                pWriter.writeOpenTag("srcFields");
                pWriter.writeText(vSw.getBuffer());
                pWriter.writeCloseTag("srcFields");
              }
              PoolBuffers.freeStringWriter(vSw);
            }
            // With properties requested the wsp element is always opened for children, even when
            // getWspProperties returns null, so it then closes with no child.
            if(vWithWspProperties) {
              if(!vWspOpen) {
                pWriter.writeEndOpenTag();
                vWspOpen = true;
              }
              // Write WSP  props if any
              Element vWspProps = vWspDef.getWspProperties(getOptions(pReq.getParameter("wspPropsOpts")));
              if(vWspProps != null) serializeElement(vWspProps, pWriter);
            }
            if(vWspOpen){
              pWriter.writeCloseTag("wsp");
            } else {
              pWriter.writeEndEmptyTag();
            }
          }
        }else{
          break;
        }
      }
      pWriter.writeCloseTag("wspList");
    } else if("InfoWspProvider".equals(vCdAction)) {
      IRepository vRepos = pDialog.getRepository();
      pWriter.writeStartTag("wspProviderInfo");
      writeUserAttr(vRepos.getWspProvider(), pWriter);
      pWriter.writeEndOpenTag();
      writeFrameworkProps(pWriter);
      Element vWspProvProps = vRepos.getWspProvider().getWspProviderProperties(getOptions(pReq.getParameter("wspProvPropsOpts")));
      // Write  WSP Provider props if any
      if(vWspProvProps != null) serializeElement(vWspProvProps, pWriter);
      pWriter.writeCloseTag("wspProviderInfo");
    } else if("InfoWsp".equals(vCdAction)) { // Message to open the wsp
      // InfoWsp, CreateWsp, UpdateWspType and MigrateUpdateWspType all reply with the same
      // workspace status document.
      writeInfoWsp(pDialog, pReq, pWriter);
    } else if("CreateWsp".equals(vCdAction)) { // Message to open the wsp
      writeInfoWsp(pDialog, pReq, pWriter);
    } else if("IsMigrationNeeded".equals(vCdAction)) {
      writeIsMigrationNeeded (pDialog, pWriter);
    } else if("UpdateWspType".equals(vCdAction)) { // Message to open the wsp
      writeInfoWsp(pDialog, pReq, pWriter);
    } else if("MigrateUpdateWspType".equals(vCdAction)) { // Message  to open the wsp
      writeInfoWsp(pDialog, pReq, pWriter);
    } else if("ActivateModeLoadAllItems".equals(vCdAction)) {
      // The activate, deactivate and status actions all reply with the current load-all-items
      // status of the workspace.
      writeStatusAllItemsLoaded(pDialog, pWriter);
    } else if("DectivateModeLoadAllItems".equals(vCdAction)) {
      writeStatusAllItemsLoaded(pDialog, pWriter);
    } else if("StatusLoadedAllItems".equals(vCdAction)) {
      writeStatusAllItemsLoaded(pDialog, pWriter);
    } else if("ExportConfig".equals(vCdAction)) {
      exportConfig(pDialog, pReq, pResp, pWriter);
    } else {
      // Message is not managed
      if(pDialog.getMessageException() != null){
        pResp.setStatus(500);
        pWriter.writeEmptyTag("error");
        LogMgr.publishMessage(pDialog.getMessageException());
      }else{
        pResp.setStatus(200);
        pWriter.writeEmptyTag("ok");
      }
    }
  }


  /**
   * Writes an empty framework element carrying the framework version and the minimum client
   * version.
   */
  protected void writeFrameworkProps(IXmlWriter pWriter) throws Exception{
    pWriter.writeStartTag("framework");
    pWriter.writeAttribute("version", ScFramework.getFrameworkVersion().toString());
    pWriter.writeAttribute("minClientVersion", ScFramework.getMinClientVersion().toString());
    pWriter.writeEndEmptyTag();
  }

  /**
   * Parses CDM options (a map or a list) into an options array.
   */
  protected Object[] getOptions(String pCdmOptions) throws Exception{
    if((pCdmOptions == null) || (pCdmOptions.length() == 0)) return null;
    Object vOpts = CdmObjectBuilder.parseCdm(pCdmOptions);
    if((vOpts == null) || !(vOpts instanceof Map)) {
      if((vOpts == null) || !(vOpts instanceof List)) return null;
      return ((List<Object>)vOpts).toArray();
    }
    return Options.mapToOptions((Map<String,Object>)vOpts);
  }

  /**
   * Writes one of three replies: migrationNeeded holding the precondition message, an empty
   * migrationNeeded when there is no message, or noMigrationNeeded.
   */
  protected void writeIsMigrationNeeded(SvcAdminWspDialog pDialog, IXmlWriter pWriter) throws Exception{
    IWspHandler.IWspTypeUpdater vUpdater = pDialog.getUpdater();
    if(vUpdater.isMigrationNeeeded()) {
      ILogMsg vMsg = vUpdater.getPreconditionsForMigration();
      if(vMsg != null) {
        pWriter.writeOpenTag("migrationNeeded");
        vMsg.writeAsXmlFormat(pWriter, false);
        pWriter.writeCloseTag("migrationNeeded");
      }else{
        pWriter.writeEmptyTag("migrationNeeded");
      }
    } else {
      pWriter.writeEmptyTag("noMigrationNeeded");
    }
  }

  /**
   * Reads the handler's status, where 0 is not loaded, 1 loading, 2 resources download needed, 3
   * ready, 4 migrating and -1 failed, and writes an infoWsp element for it; any Throwable is
   * caught and only logged, so the caller sends the partial XML without setting an error status.
   */
  protected void writeInfoWsp(SvcAdminWspDialog pDialog, HttpServletRequest pReq, IXmlWriter pWriter) throws Exception {
    try{
      IRepository vRepos = pDialog.getRepository();
      // The handler is cast to the concrete WspHandler, so a dialog holding another IWspHandler
      // type fails here and lands in the catch below.
      WspHandler vWspHandler = (WspHandler) pDialog.getWspHandler();
      IWspDefinition vWspDef = pDialog.getWspDefinition();
      // With no repository the status is noRepository; with a repository but no definition or
      // handler it is noWsp, and the code attribute then comes from the dialog parameter.
      if((vRepos == null) || (vWspDef == null) || (vWspHandler == null)) {
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", pDialog.getParam());
        if(vRepos == null) pWriter.writeAttribute("status", "noRepository");
        else pWriter.writeAttribute("status", "noWsp");
        pWriter.writeEndOpenTag();
        writeFrameworkProps(pWriter);
        pWriter.writeCloseTag("infoWsp");
        return;
      }
      int vStatus = vWspHandler.getStatus();
      if(vStatus == 0) { // Workspace not loaded yet
        if(sAllowAsynchWspLoading) {
          // The thread keeps its own reference to the handler and is not awaited; the reply
          // reports status 1 without asking the handler again.
          new Thread() {
            IWspHandler fWsp = vWspHandler;
            @Override
            public void run(){
              fWsp.getWsp();
            }
          }.start();
          vStatus = 1;
        } else {
          // Synchronous load: getWsp runs the loading, then the status is read again so a failure
          // becomes -1 and is reported below.
          vWspHandler.getWsp();
          vStatus = vWspHandler.getStatus();
        }
      }
      // The failed reply still carries code, title, migration flag, user attributes and property
      // elements so the client can show the workspace.
      if(vStatus == -1) { // Loading failed
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", vWspDef.getWspCode());
        if(vWspDef.getWspTitle() != null) pWriter.writeAttribute("title", vWspDef.getWspTitle());
        pWriter.writeAttribute("status", "failed");
        pWriter.writeAttribute("isMigrationNeeded", Boolean.toString(vWspHandler.isMigrationNeeded()));
        writeUserAttr(vWspDef, pWriter);
        // File paths of the content and generation roots are only exposed outside server mode.
        if(!vRepos.isServerMode()) {
          pWriter.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
          pWriter.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
        }
        // Without a loaded workspace type a fixed error text is sent; otherwise the load
        // exception's message, if any, is used and the type is written out.
        if(vWspHandler.getWspType() == null){
          pWriter.writeAttribute("error", "Les spécifications de l'atelier n'ont pu être chargées.");
          pWriter.writeEndOpenTag();
          writeFrameworkProps(pWriter);
        } else {
          if(vWspHandler.getExceptionOnLoad() != null) pWriter.writeAttribute("error", vWspHandler.getExceptionOnLoad().getMessage());
          pWriter.writeEndOpenTag();
          writeFrameworkProps(pWriter);
          vWspHandler.getWspType().writeXml(pWriter);
          writeDownloads(vWspHandler.getListDownloads(), pWriter);
        }
        // Write WSP  props if any
        Element vWspProps = vWspDef.getWspProperties(getOptions(pReq.getParameter("wspPropsOpts")));
        if(vWspProps != null) serializeElement(vWspProps, pWriter);
        // Write Wsp Provider props if any
        Element vWspProvProps = vWspDef.getWspProvider().getWspProviderProperties(getOptions(pReq.getParameter("wspProvPropsOpts")));
        if(vWspProvProps != null) serializeElement(vWspProvProps, pWriter);
        pWriter.writeCloseTag("infoWsp");
      } else {
        pWriter.writeStartTag("infoWsp");
        pWriter.writeAttribute("code", vWspDef.getWspCode());
        if(vWspDef.getWspTitle() != null) pWriter.writeAttribute("title", vWspDef.getWspTitle());
        pWriter.writeAttribute("isMigrationNeeded", Boolean.toString(vWspHandler.isMigrationNeeded()));
        writeUserAttr(vWspDef, pWriter);
        if(!vRepos.isServerMode()) {
          pWriter.writeAttribute("content", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootContent()));
          pWriter.writeAttribute("gen", SrcFeatureAlternateUrl.getFilePath(vWspDef.getSrcRootGen()));
        }
        // For loading and migrating states only the header and framework element are sent and the
        // method returns early.
        if(vStatus == 1) { // Workspace is loading: send only status
          pWriter.writeAttribute("status", "init");
          pWriter.writeEndOpenTag();
          writeFrameworkProps(pWriter);
          pWriter.writeCloseTag("infoWsp");
          return;
        }
        if(vStatus == 4) { // Migration in progress
          pWriter.writeAttribute("status", "migrating");
          pWriter.writeEndOpenTag();
          writeFrameworkProps(pWriter);
          pWriter.writeCloseTag("infoWsp");
          return;
        }
        // Status 2 maps to downloadRes, 3 to ok, and any other value, for example 5, to unknown.
        if(vStatus == 2) { // Resources download needed
          pWriter.writeAttribute("status", "downloadRes");
        } else if(vStatus == 3) { // Workspace ready
          pWriter.writeAttribute("status", "ok");
        } else {
          pWriter.writeAttribute("status", "unknown");
        }
        pWriter.writeEndOpenTag();
        writeFrameworkProps(pWriter);
        // Write an extract of WSP specification
        if(vWspHandler.getWspType() != null) {
          vWspHandler.getWspType().writeXml(pWriter);
          writeDownloads(vWspHandler.getListDownloads(), pWriter);
        }
        // Write WSP  props if any
        Element vWspProps = vWspDef.getWspProperties(getOptions(pReq.getParameter("wspPropsOpts")));
        if(vWspProps != null) serializeElement(vWspProps, pWriter);
        // Write WSP Provider props if any
        Element vWspProvProps = vWspDef.getWspProvider().getWspProviderProperties(getOptions(pReq.getParameter("wspProvPropsOpts")));
        if(vWspProvProps != null) serializeElement(vWspProvProps, pWriter);
        pWriter.writeCloseTag("infoWsp");
      }
    } catch (Throwable e) {
      LogMgr.publishException(e);
    }
  }



  /**
   * Serializes the DOM element to a string as non-indented UTF-8 XML without an XML declaration,
   * then inserts that text as a raw fragment so it nests inside the current element.
   */
  protected void serializeElement(Element pElement, IXmlWriter pWriter) throws IOException, Exception{
    // Serialize the dom
    OutputFormat vFormat = new OutputFormat("xml", "UTF-8", false);
    vFormat.setOmitXMLDeclaration(true);
    Serializer vSer = SerializerFactory.getSerializerFactory("xml").makeSerializer(vFormat);
    StringWriter vStringWriter = new StringWriter();
    vSer.setOutputCharStream(vStringWriter);
    vSer.asDOMSerializer().serialize(pElement);
    pWriter.writeXmlFragment(vStringWriter.getBuffer());
  }


  protected void writeDownloads(List pListDownloads, IXmlWriter pWriter) throws Exception {
    // A null list writes nothing and returns.
    if(pListDownloads == null) return;
    //TODO write downloads...
    throw new Exception("TODO write downloads...");
  }

  /**
   * Is request informs about all items loaded.
   *
   */
  protected void writeStatusAllItemsLoaded(SvcAdminWspDialog pDialog, IXmlWriter pWriter)throws Exception{
    // getWsp returns the loaded workspace, which must be an HWorkspaceFs for the cast; a status
    // matching none of the three constants leaves the element without a status attribute.
    pWriter.writeStartTag("allItemsLoaded");
    IWspHandler vWsp = pDialog.getWspHandler();
    int vStatus = ((HWorkspaceFs)(vWsp.getWsp())).hGetStatusItemLoaded();
    if(vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_NO) pWriter.writeAttribute("status", "no");
    else if(vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_WORKING) pWriter.writeAttribute("status", "working");
    else if(vStatus == HWorkspaceFs.STATUS_ALL_ITEM_LOADED_OK) pWriter.writeAttribute("status", "ok");
    pWriter.writeEndEmptyTag();
  }


  /**
   * Write user attr for specified wsp definition
   */
  protected void writeUserAttr(IWspDefinition pWspDef, IXmlWriter pWriter) throws Exception {
    // Writes nothing when no user is bound to the current thread; otherwise roles and rights are
    // read from the workspace's content root, and roles only appear when that root has a role set.
    IUser vUser = ThreadUser.getUser();
    if(vUser != null){
      pWriter.writeAttribute("account", vUser.getAccount());
      // Write user's rights
      ISrcNode vRoot = pWspDef.getSrcRootContent();
      Set<String> vRoles = SrcFeatureRoles.getRoles(vRoot);
      if(vRoles != null) pWriter.writeAttribute(SrcFeatureFields.DATAKEY_ROLES, roles2String(vRoles) );
      int vRights = SrcFeatureRights.getAllowedRights(vRoot);
      pWriter.writeAttribute(SrcFeatureFields.DATAKEY_RIGHTS,Integer.toString(vRights));
      if(vUser.isSuperAdmin()) {
        pWriter.writeAttribute("isSuperAdmin", "true");
      }
      Object vPwdDt = vUser.getExtendedProperty("pwdDt");
      if(vPwdDt != null) pWriter.writeAttribute("pwdDt", vPwdDt.toString());
    }
  }

  /**
   * Write user attr for wsp provider
   */
  protected void writeUserAttr(IWspProvider pWspProv, IXmlWriter pWriter) throws Exception {
    // Unlike the definition variant, roles come from the user's IUserRolable adapter and the
    // rights attribute is the fixed value 511.
    IUser vUser = ThreadUser.getUser();
    if(vUser != null){
      pWriter.writeAttribute("account", vUser.getAccount());
      // Write user's rights
      IUserRolable vUserRoles = vUser.getAdapted(IUserRolable.class);
      if(vUserRoles != null) {
        Set<String> vRoles = eu.velvevo.commons.security.RolesSet.getRoles(vUserRoles);
        pWriter.writeAttribute(SrcFeatureFields.DATAKEY_ROLES, roles2String(vRoles) );
      }
      // All rights
      pWriter.writeAttribute(SrcFeatureFields.DATAKEY_RIGHTS,Integer.toString(511));
      if(vUser.isSuperAdmin()) pWriter.writeAttribute("isSuperAdmin", "true");
      Object vPwdDt = vUser.getExtendedProperty("pwdDt");
      if(vPwdDt != null) pWriter.writeAttribute("pwdDt", vPwdDt.toString());
    }
  }

  /**
   * The collector is reset first because the List branch reuses one collector for every workspace;
   * fields are filled from the content root and only non-null values are written as JSON key/value
   * pairs.
   */
  protected void writeSrcFields(IWspDefinition pWspDef, IFieldsCollector pFields, StringWriter pWriter) throws Exception {
    ISrcNode vSrcNode = pWspDef.getSrcRootContent();
    IJsonSerializer vJsonWriter = new JsonSerializer(pWriter);
    pFields.resetDatas();
    SrcFeatureFields.fillFields(vSrcNode, pFields);
    vJsonWriter.startObject();
    pFields.startIterate();
    for(String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if(vValue != null) {
        vJsonWriter.key(vKey);
        vJsonWriter.val(vValue);
      }
    }
    vJsonWriter.endObject();
  }

  /** Joins the roles, separated by spaces. */
  protected CharSequence roles2String(Set<String> pRoles) {
    // Joins roles with single spaces in the set's iteration order, for example {a, b} gives "a b";
    // setLength drops the trailing space, and a null or empty set gives "".
    if((pRoles == null) || (pRoles.size() == 0) ) return "";
    // Capacity is a size estimate of 15 characters per role; the builder grows if needed.
    StringBuilder vSb = new StringBuilder(pRoles.size() * 15);
    for(String vRole : pRoles){
      vSb.append(vRole).append(' ');
    }
    vSb.setLength(vSb.length() - 1);
    return vSb;
  }

  /*-------------------------------------------------------------------------------------*/
  /* EXPORT CONFIG  --------------------------------------------------------------------*/
  /*-------------------------------------------------------------------------------------*/

  /**
   * Export all the config: groups, users & all wsp actually registered in the local wsp provider
   * @param pDialog
   * @param pReq
   * @param pResp
   * @param pWriter
   */
  @SuppressWarnings("unchecked")
  protected void exportConfig(SvcAdminWspDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp, IXmlWriter pWriter) throws Exception{
    // All output goes inside one sequence element; without an options parameter groups, users and
    // workspaces are all exported with default options.
    pWriter.writeOpenTag("sequence");
    String vOptionsStr = pReq.getParameter("options");
    if(vOptionsStr  == null) { // No options: by default export groups, users & wsp for local wsp
      exportGroups(pDialog, null, pWriter);
      exportUsers(pDialog, null, pWriter);
      exportWsps(pDialog, null, pWriter);
    } else {
      Map<String,Object> vOptsMap = (vOptionsStr != null) ? (Map<String,Object>)CdmObjectBuilder.parseCdm(vOptionsStr) : null;
      // With options present only the sections that have a map entry are exported; for example
      // options holding just a users entry export users alone.
      Map<String,Object> vGroups = (Map<String,Object>)vOptsMap.get("groups");
      if(vGroups != null) {
        exportGroups(pDialog, vGroups, pWriter);
      }
      Map<String,Object> vUsers = (Map<String,Object>)vOptsMap.get("users");
      if(vUsers != null) {
        exportUsers(pDialog, vUsers, pWriter);
      }
      Map<String,Object> vWsps = (Map<String,Object>)vOptsMap.get("wsps");
      if(vWsps != null) {
        exportWsps(pDialog, vWsps, pWriter);
      }
    }
    pWriter.writeCloseTag("sequence");
  }

  @SuppressWarnings({"unchecked"})
  protected void exportGroups(SvcAdminWspDialog pDialog, Map<String,Object> pOptions, IXmlWriter pWriter) throws Exception {
    // Groups are written as a XON array inside importUsers and createOrUpdate, one entry per group
    // listed by the user manager.
    pWriter.writeOpenTag("importUsers");
    pWriter.writeOpenTag("createOrUpdate");
    //TODO add options to filter groups and attributs
    Object[] vOpts = Options.mapToOptions(pOptions);
    IJsonSerializer vJsonSer = new XonSerializer(pWriter);
    vJsonSer.startArray();
    Iterator<IUser> vIt = pDialog.getUniverse().getUserMgr().getAdapted(IUserBrowser.class).listUsers(IUser.UserType.group,null,false);
    while(vIt.hasNext()){
      IUser vUser = vIt.next();
      vUser.writeToJson(vJsonSer, vOpts);
    }
    vJsonSer.endArray();
    pWriter.writeCloseTag("createOrUpdate");
    pWriter.writeCloseTag("importUsers");
  }

  @SuppressWarnings({"unchecked"})
  protected void exportUsers(SvcAdminWspDialog pDialog, Map<String,Object> pOptions, IXmlWriter pWriter) throws Exception {
    pWriter.writeOpenTag("importUsers");
    pWriter.writeOpenTag("createOrUpdate");
    //Force digestPwd and userCreationDt options if not specified
    if(pOptions == null) pOptions = new HashMap<>();
    if(!pOptions.containsKey("digestPwd")) {
      pOptions.put("digestPwd", Boolean.TRUE);
    }
    if(!pOptions.containsKey("userCreationDt")) {
      pOptions.put("userCreationDt", Boolean.TRUE);
    }
    Object[] vOpts = Options.mapToOptions(pOptions);
    IJsonSerializer vJsonSer = new XonSerializer(pWriter);
    vJsonSer.startArray();
    Iterator<IUser> vIt = pDialog.getUniverse().getUserMgr().getAdapted(IUserBrowser.class).listUsers(IUser.UserType.user,null,false);
    while(vIt.hasNext()){
      IUser vUser = vIt.next();
      vUser.writeToJson(vJsonSer, vOpts);
    }
    vJsonSer.endArray();
    pWriter.writeCloseTag("createOrUpdate");
    pWriter.writeCloseTag("importUsers");
  }

  /**
   * One set of exported codes is shared across the whole loop, so a workspace already written as
   * another's dependency is skipped here.
   */
  protected void exportWsps(SvcAdminWspDialog pDialog, Map<String,Object> pOptions, IXmlWriter pWriter) throws Exception {
    Set<String> vAlreadyExported = new HashSet<>();
    for(IWspDefinition vWspDef : pDialog.getRepository().getWspProvider()){
      if(vAlreadyExported.contains(vWspDef.getWspCode())) continue;
      exportWsp(vWspDef, pOptions, pWriter, vAlreadyExported);
    }
  }

  /**
   * Depth-first export: dependencies are written before the workspace itself; string dependencies
   * are looked up by code through the provider and unknown codes are ignored, other entries are
   * used as definitions directly.
   */
  protected void exportWsp(IWspDefinition pWspDef, Map<String,Object> pOptsMap, IXmlWriter pWriter, Set<String> pAlreadyExported) {
    List<Object> vDependencies = pWspDef.listDependencies();
    if(vDependencies != null) {
      for(Object vWsp : vDependencies) {
        if(vWsp.getClass() == String.class) {
          if(!pAlreadyExported.contains(vWsp)) {
            IWspDefinition vWspDep = pWspDef.getWspProvider().getWspDefinition((String)vWsp);
            if(vWspDep != null) exportWsp(vWspDep, pOptsMap, pWriter, pAlreadyExported);
          }
        } else {
          if(pAlreadyExported.contains(((IWspDefinition)vWsp).getWspCode())) continue;
          exportWsp((IWspDefinition)vWsp, pOptsMap, pWriter, pAlreadyExported);
        }
      }
    }
    pWspDef.exportConfig(pWriter, pOptsMap);
    // The code is recorded only after the export has been written, so later calls see it as done.
    pAlreadyExported.add(pWspDef.getWspCode());
  }

}
