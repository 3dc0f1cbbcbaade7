/*
 * Unpacks a zip stream into a folder of a workspace. xExecuteDialog resolves the workspace and the
 * target folder, then reads entries one by one. For each file entry it creates any missing parent
 * folders through xEnsureFolder and writes the entry's bytes into the node. The workspace-type
 * entry goes to xUpdateWspMeta instead, which replaces fWorkspace with the reloaded workspace so
 * that later entries use it. Failures end the loop and are reported through fError rather than
 * thrown.
 */
package eu.velvevo.wsp.service.importer;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.service.SvcWspDialogBase;
import eu.velvevo.wsp.service.export.SvcExportDialog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Import d'une archive zip (paramStream) dans l'atelier wspTarget (à défaut param), sous le noeud refUriTarget (défaut :
 * la racine). Chaque entrée est écrite à son chemin sous ce noeud, ses dossiers parents créés au besoin. Un fichier qui
 * existe déjà n'est remplacé que si replaceTarget ; sinon son chemin est rejeté (getSrcUriRejected) et l'import continue.
 * L'entrée {@link SvcExportDialog#ENTRY_WSPMETA} n'est pas un contenu : si updateWspMeta, elle devient le nouveau type de
 * l'atelier.
 */
public class SvcImportDialog extends SvcWspDialogBase {

  public static final String CDACTION_Import = "Import";

  public static String sParamsInit = "SvcImportReader";
  public static String sDialogResult = "SvcImportSender";

  // Paramètres
  protected String fParamWspTarget = null;
  protected String fParamRefUriTarget = null;
  protected boolean fParamReplaceTarget = false;
  protected boolean fParamUpdateWspMeta = false;
  protected InputStream fParamStream = null;

  // Retours
  protected IHWorkspace fWorkspace = null;
  /**
   * Filled during one import with entry names relative to the target, after backslashes become
   * slashes and leading slashes are stripped.
   */
  protected List<String> fSrcUriRejected = new ArrayList<String>();

  public SvcImportDialog(IService pService) {
    super(pService);
  }

  public void setParamWspTarget(String pWspTarget) {
    fParamWspTarget = pWspTarget;
  }

  public void setParamRefUriTarget(String pRefUriTarget) {
    fParamRefUriTarget = pRefUriTarget;
  }

  public void setParamReplaceTarget(boolean pReplaceTarget) {
    fParamReplaceTarget = pReplaceTarget;
  }

  public void setParamUpdateWspMeta(boolean pUpdateWspMeta) {
    fParamUpdateWspMeta = pUpdateWspMeta;
  }

  public void setParamStream(InputStream pStream) {
    fParamStream = pStream;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sDialogResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Import;
  }

  /** Chemins (dans l'archive) des fichiers non importés car existants. */
  public List<String> getSrcUriRejected() {
    return fSrcUriRejected;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // A null action also runs the import; any other action goes to the parent dialog.
    if (vCdAction != null && !CDACTION_Import.equals(vCdAction)) return super.xExecuteDialog();
    try {
      // The same code is used both to find the workspace and to update its type in xUpdateWspMeta.
      String vWspCode = fParamWspTarget != null ? fParamWspTarget : getParam();
      fWorkspace = xFindWsp(vWspCode);
      if (fWorkspace == null) return this;
      if (fParamStream == null) {
        fError = new LogMsg("No stream to import.");
        return this;
      }
      ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
      // A null or empty refUriTarget selects the workspace root.
      ISrcNode vTarget = fParamRefUriTarget == null || fParamRefUriTarget.length() == 0 ? vRootWsp : SrcFeatureIds.findNodeByRefUri(vRootWsp, fParamRefUriTarget);
      // Status 2 is the folder status (see xEnsureFolder); the message shows the raw parameter,
      // which is null when the root itself fails this test.
      if (vTarget == null || vTarget.getContentStatus() != 2) {
        fError = new LogMsg("Target '" + fParamRefUriTarget + "' is not a folder of workspace '" + vWspCode + "'.");
        return this;
      }
      String vTargetUri = vTarget.getSrcUri();
      // Closing this in the finally block also closes fParamStream, as ZipInputStream.close closes
      // the stream it wraps.
      ZipInputStream vZip = new ZipInputStream(fParamStream);
      try {
        for (ZipEntry vEntry = vZip.getNextEntry(); vEntry != null; vEntry = vZip.getNextEntry()) {
          // Example: "\\docs\\a.xml" becomes "docs/a.xml"; an entry made only of slashes becomes
          // empty and is skipped.
          String vName = vEntry.getName().replace('\\', '/');
          while (vName.startsWith("/")) vName = vName.substring(1);
          if (vName.length() == 0) continue;
          // The type entry is never written as content, even when updateWspMeta is false.
          if (vName.equals(SvcExportDialog.ENTRY_WSPMETA)) {
            if (fParamUpdateWspMeta) xUpdateWspMeta(xGetRepository(), vWspCode, vZip);
            continue;
          }
          boolean vIsFolder = vName.endsWith("/");
          // Folder entries end with '/', so "a/b/" is checked and created as "a/b".
          if (vIsFolder) vName = vName.substring(0, vName.length() - 1);
          for (String vSegment : vName.split("/")) {
            // A doubled slash such as "a//b" gives an empty segment. The exception is caught
            // below, so the import stops with fError, and entries already written stay in place.
            if (vSegment.equals("..") || vSegment.equals(".") || vSegment.length() == 0) throw LogMgr.newException("Entry '%s' of the archive is not a valid path.", vEntry.getName());
          }
          String vUri = vTargetUri + "/" + vName;
          ISrcNode vNode = fWorkspace.findNodeByUri(vUri);
          if (vIsFolder) {
            xEnsureFolder(vUri);
          } else {
            // Status -1 means no node exists; any other status counts as existing and is rejected
            // unless replaceTarget is set.
            if (vNode.getContentStatus() != -1 && !fParamReplaceTarget) {
              fSrcUriRejected.add(vName);
              continue;
            }
            // Parent of "<target>/a/b.xml" is "<target>/a"; an empty parent returns at once in
            // xEnsureFolder.
            xEnsureFolder(vUri.substring(0, vUri.lastIndexOf('/')));
            // The check is made only under enhanced security, and only on the file node; folders
            // are checked in xEnsureFolder.
            if (ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(Node_Perms.write_node, vNode);
            // Le flux de l'entrée ne doit pas fermer le flux de l'archive.
            SrcFeatureStreams.writeFrom(vNode, new FilterInputStream(vZip) {
              @Override
              public void close() throws IOException {
              }
            });
          }
        }
      } finally {
        vZip.close();
      }
    } catch (Exception e) {
      // Any failure, including an invalid path or a pending migration, ends the whole import.
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  /** Crée le dossier pUri et ses parents manquants. */
  protected void xEnsureFolder(String pUri) throws Exception {
    // Recursion stops at an empty uri or at the first ancestor that is already a folder.
    if (pUri.length() == 0) return;
    ISrcNode vNode = fWorkspace.findNodeByUri(pUri);
    int vStatus = vNode.getContentStatus();
    if (vStatus == 2) return;
    if (vStatus == 1) throw LogMgr.newException("'%s' exists as a file and can not become a folder.", pUri);
    int vPos = pUri.lastIndexOf('/');
    // Parents are created before the node. Example: "/a/b" first ensures "/a"; for "/a" the last
    // slash is at 0, so no further recursion.
    if (vPos > 0) xEnsureFolder(pUri.substring(0, vPos));
    if (ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(Node_Perms.write_node, vNode);
    vNode.createAsFolder();
  }

  /** La définition de l'archive devient le type de l'atelier (comme UpdateWspType du service adminWsp). */
  protected void xUpdateWspMeta(IRepository pRepos, String pWspCode, InputStream pIn) throws Exception {
    OutputStreamBlob vBuf = new OutputStreamBlob();
    byte[] vBytes = new byte[8192];
    int vRead;
    while ((vRead = pIn.read(vBytes)) > 0) vBuf.write(vBytes, 0, vRead);
    vBuf.close();
    IWspHandler vHandler = pRepos.getWspHandler(pWspCode, true);
    WspType vNewType = pRepos.parseWspType(vBuf.getInputStream(true));
    IWspHandler.IWspTypeUpdater vUpdater = vHandler.newWspTypeUpdater(vNewType);
    // With no updater the exception reaches the import's catch, so the remaining entries are not
    // imported.
    if (vUpdater == null) throw LogMgr.newException("Migration pending");
    vUpdater.switchToNewWspType();
    // Reloaded so that entries after the type entry are written into the workspace of the new
    // type.
    fWorkspace = pRepos.getWsp(pWspCode, true);
  }
}
