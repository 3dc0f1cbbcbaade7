/*
 * Stands for an item address in a workspace, given as space and code, that is backed by no file
 * yet, so that a write, copy or move can create it. Reads and listing return nothing; remove is
 * refused with 403 and case change with 409. Writes pick a files module through xFindModuleFiles
 * using the service's module code, build the concrete HFileItem with hCreateFileFromUrl, and
 * delegate to it. Copy handles folder sources (status 2) and file sources (status 1), either by
 * rename or by writing content. Move is a copy followed by re-pointing referencing items and
 * removing the source.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.files.HFileItem;
import com.velvevo.m.bdp.module.files.HFileItemMono;
import com.velvevo.m.bdp.module.files.IHModuleFiles;
import com.velvevo.m.bdp.module.rename.HRenamingPlanItem;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HFileItemUnknown extends HFileItem {

  /**
   * Set once at construction. Space and code identify the item to create and also seed the default
   * renaming plan.
   */
  protected IHWorkspace fWsp = null;
  protected String fUri = null;
  protected String fSpace = null;
  protected String fCode = null;

  public HFileItemUnknown(IHWorkspace pWsp, String pUri, String pSpace, String pCode) {
    fWsp = pWsp;
    fUri = pUri;
    fSpace = pSpace;
    fCode = pCode;
  }

  @Override
  public final  IHWorkspace hGetWorkspace() throws Exception {
    return fWsp;
  }

  @Override
  public final String hGetSpace() throws Exception {
    return fSpace;
  }

  @Override
  public final String hGetCode() throws Exception {
    return fCode;
  }

  @Override
  public final int hGetStatus() throws Exception {
    // Status -1 is neither 1 nor 2, so an unknown item used as a copy source falls through both
    // branches of hCopyFrom and gets 403.
    return -1;
  }

  @Override
  public final String hGetPath() throws Exception {
    return fUri;
  }

  @Override
  public final Date hGetModifDate() throws Exception {
    return null;
  }

  @Override
  public final long hGetContentLength() throws Exception {
    return 0;
  }

  @Override
  public final IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  @Override
  public final List hFindChilds(IHDialog pDialog) throws Exception {
    return null;
  }

  @Override
  public final int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    // Starts at 403, so a WNotAllowedException from module lookup or from the write leaves the
    // refusal code.
    int vResult = 403;
    // The stream is wrapped once so that the same handler serves both module selection and the
    // actual write; a null stream stays null.
    HStreamHandler vStream = pStream != null ? new HStreamHandler(pStream) : null;
    try {
      // The module code is read from the dialog's service, so pDialog must be an HSDialog whose
      // service is a WServiceViewFiles, or the casts throw.
      IHModuleFiles vModuleFileOk = xFindModuleFiles(this.hGetWorkspace(), this.hGetSpace(), this.hGetCode(), vStream,
          ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().getString(pDialog, ((HSDialog)pDialog).hGetService(), null));
      // When no module accepts this space, code and stream, nothing is created; the finally block
      // still purges the handler.
      if(vModuleFileOk == null) return 403;
      HFileItem vFileDest = vModuleFileOk.hCreateFileFromUrl(this.hGetWorkspace(), this.hGetSpace(), this.hGetCode());
      vResult = vFileDest.xWriteItem(vStream, pDialog);
    }
    catch(WNotAllowedException e) {
      vResult = 403;
    }
    finally {
      // Runs after success, refusal or any other exception, so the cached stream data is always
      // released.
      if(vStream != null) vStream.hCloseAndPurgeCache();
    }
    return vResult;
  }

  @Override
  public final int hRemove(WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public int hCopyFrom(IHFile pFileSrc, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vResult = 403;
    // Status is read before the destination is built. Status 2 is copied as a folder and 1 as a
    // file; any other value returns 403.
    int vStatusSrc = pFileSrc.hGetStatus();
    // The module is chosen without a stream here. The file branch picks it again inside
    // hWriteStream, this time with the content.
    IHModuleFiles vModuleFileOk = xFindModuleFiles(this.hGetWorkspace(), this.hGetSpace(), this.hGetCode(), null,
        ((WServiceViewFiles)((HSDialog)pDialog).hGetService()).hGetCodeModule().getString(pDialog, ((HSDialog)pDialog).hGetService(), null));
    if(vModuleFileOk == null) return 403;
    HFileItem vFileDest = vModuleFileOk.hCreateFileFromUrl(this.hGetWorkspace(), this.hGetSpace(), this.hGetCode());
    if(vStatusSrc == 2) {
      if(vFileDest instanceof HFileItemMono) return 403; // Pas de Copie de dossier de fichier dans un item Mono
      if(pFileSrc instanceof HFileItem) {
        HFileItem vSrc = (HFileItem)pFileSrc;
        IHModuleRename vModRename = ((HFileItem)vSrc).hGetModuleFiles().hGetModuleRename();
        // If the source's files module has a rename module, the copy is done as a rename from the
        // source space and code to this one. A default plan is built when none was passed, and 204
        // is returned without writing any content.
        if(vModRename != null) {
          if(pRenamingPlan == null) pRenamingPlan = new HRenamingPlanItem(pFileSrc.hGetItemDefVers().hGetSpace(), pFileSrc.hGetItemDefVers().hGetCode(), fSpace, fCode);
          vModRename.hRenameItem(pRenamingPlan, pFileSrc.hGetItemDefVers(), vFileDest.hGetItemDefVers(), pDialog.hGetUser(), ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
          return 204;
        }
        // This is a reference comparison: only a source from this very workspace object is copied
        // through the destination type's save module.
        if(((HFileItem)pFileSrc).hGetItemDefVers().hGetWorkspace() == fWsp) {
          IWUser vActeur = pDialog.hGetUser();
          vFileDest.hGetItemType().hGetModuleSave().hCopyItem(vFileDest.hGetItemDefVers(), ((HFileItem)pFileSrc).hGetItemDefVers(), (vActeur != null ? vActeur.hGetAccount(): null), ((IContextBdp)pDialog.hGetContext()).getClientId());
          return 204;
        }
      }
      // Otherwise the destination item is first created with no content, and children are copied
      // only if that creation returned 204.
      vResult = vFileDest.xWriteItem(null, pDialog);
      if(vResult == 204) { // Copie des dossiers enfants
        xCopyChildRes(pFileSrc, vFileDest, "/", pChildErrors, pDialog);
        // xCopyChildRes returns no status, so the result stays 204; pChildErrors is only passed
        // down the recursion.
        vResult = 204;
      }
    }
    else if(vStatusSrc == 1) {
      if(pFileSrc instanceof HFileItem) {
        HFileItem vSrc = (HFileItem)pFileSrc;
        IHModuleRename vModRename = vSrc.hGetModuleFiles().hGetModuleRename();
        if(vModRename != null) {
          if(pRenamingPlan == null) pRenamingPlan = new HRenamingPlanItem(vSrc.hGetItemDefVers().hGetSpace(),vSrc.hGetItemDefVers().hGetCode(), fSpace, fCode);
          vModRename.hRenameItem(pRenamingPlan, pFileSrc.hGetItemDefVers(), vFileDest.hGetItemDefVers(), pDialog.hGetUser(), ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
          return 204;
        }
      }
      // With no rename module, the source content is streamed into this address through
      // hWriteStream.
      vResult = hWriteStream(pFileSrc.hReadStream(pDialog).hGetInputStream(true), pDialog);
    }
    return vResult;
  }

  /**
   * Recursively saves the children of pSrc into one destination item as resources under
   * pUriResDest. For example, a source folder "img" holding "a.png" becomes "/img/" and then
   * "/img/a.png".
   */
  public void xCopyChildRes(IHFile pSrc, HFileItem pFileDest, String pUriResDest, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    List vChilds = pSrc.hFindChilds(pDialog);
    for(int i=0; i<vChilds.size(); i++) {
      IHFile vChildSrc = (IHFile)vChilds.get(i);
      String vName = vChildSrc.hGetName();
      IWUser vActeur = pDialog.hGetUser();
      // A folder child is saved as a slash-terminated resource with no stream, then filled by
      // recursing with the longer path.
      if(vChildSrc.hGetStatus() == 2) {
        String vNewUriRes = pUriResDest+vName+"/";
        pFileDest.hGetModuleFiles().hGetModuleSave().hSaveItem(pFileDest.hGetItemDefVers(), vNewUriRes, null, (vActeur != null ? vActeur.hGetAccount(): null), ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
        xCopyChildRes(vChildSrc, pFileDest, vNewUriRes, pChildErrors, pDialog);
      }
      else { // Fichier
        String vNewUriRes = pUriResDest.concat(vName);
        IHStream vStream = vChildSrc.hReadStream(pDialog);
        // A file child with no readable stream is skipped without any record.
        if(vStream != null) {
          HStreamHandler vStreamHandler = new HStreamHandler(vStream.hGetInputStream(true));
          try {
            pFileDest.hGetModuleFiles().hGetModuleSave().hSaveItem(pFileDest.hGetItemDefVers(),vNewUriRes, vStreamHandler, (vActeur != null ? vActeur.hGetAccount(): null), ((IContextBdp)pDialog.hGetContext()).getClientId(), null);
          }
          finally {
            // The handler is purged even when the save throws, and that exception ends the loop
            // for the remaining children.
            vStreamHandler.hCloseAndPurgeCache();
          }
        }
      }
    }
  }

  @Override
  public int hMoveFrom(IHFile pFileSrc, WResultatCopyMoveDel pChildErrors, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    int vResult = 403;
    vResult = hCopyFrom(pFileSrc, pChildErrors, pDialog, pRenamingPlan);
    // The source is touched only after a 204 copy that recorded no child errors; otherwise the
    // copy result is returned and the source is kept.
    if(vResult == 204 && pChildErrors.hCountResponses() == 0) {
      // Pointers are re-targeted only when the source comes from this same workspace object.
      if(pFileSrc instanceof HFileItem && ((HFileItem)pFileSrc).hGetItemDefVers().hGetWorkspace() == fWsp) {
        HFileItem vSrc = (HFileItem)pFileSrc;
        List vPointers = new ArrayList();
        IHReqItemPointer vReqParents = (IHReqItemPointer)fWsp.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
        if(vReqParents != null) {
          // Referencing items are gathered by two queries on the source space and code, with
          // selector values 1 and 2, both appending to the same list.
          vReqParents.hSetValues(1, vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode());
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          vReqParents.hSetValues(2, vSrc.hGetItemDefVers().hGetSpace(), vSrc.hGetItemDefVers().hGetCode());
          fWsp.hListItemDefs(vPointers, vReqParents, null);
          // This is the same default plan that the copy builds, so pointers move from the old
          // space and code to the new ones.
          if(pRenamingPlan == null) pRenamingPlan = new HRenamingPlanItem(vSrc.hGetItemDefVers().hGetSpace(),vSrc.hGetItemDefVers().hGetCode(), fSpace, fCode);
          for(int i=0; i<vPointers.size(); i++) {
            InputStream vStreamSrc = null;
            HStreamHandler vStream = null;
            try {
              HItemDef vItemDef = (HItemDef)vPointers.get(i);
              IHItemType vItemType = fWsp.hGetItemType(vItemDef.fIdSs);
              if(vItemType != null) {
                IHModuleRename vModuleRename = vItemType.hGetModuleRename();
                // Each pointer item is renamed in place, with the same definition as source and
                // target and client id -1. A failure is logged and the loop goes on.
                if(vModuleRename != null) vModuleRename.hRenameItem(pRenamingPlan, vItemDef, vItemDef, pDialog.hGetUser(), -1, null);
              }
            }
            catch(Exception e) {
              HLogMgr.hPublishException(e, "Echec au recalcul du contenu d'un item pointeur d'un item renommé.");
            }
            finally {
              if(vStreamSrc != null) try {vStreamSrc.close();} catch(Exception ee) {}
              if(vStream != null) vStream.hCloseAndPurgeCache();
            }
          }
        }
      }
      // The result of removing the source becomes the move result, whether or not re-pointing ran.
      vResult = pFileSrc.hRemove(pChildErrors, pDialog);
    }
    return vResult;
  }

  @Override
  public final int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    // Always throws, so content is written through the concrete item from hCreateFileFromUrl
    // instead.
    throw HLogMgr.hNewException("Impossible d'envoyer un flux dans un file non identifié.");
  }

  @Override
  public int hGetLevelErrors() throws Exception {
    return 1;
  }

  @Override
  public String hGetVersion() throws Exception {
    return null;
  }

  @Override
  public IHModuleFiles hGetModuleFiles() throws Exception {
    // Returns null, since a module is chosen only through xFindModuleFiles during a write or copy.
    return null;
  }

  @Override
  public boolean equals(Object pObj) {
    try {
      // Uses the same case-insensitive path equality as the other entries, giving false on any
      // exception.
      return (pObj instanceof IHFile) && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
    }
    catch(Exception e) {
      return false;
    }
  }

  @Override
  public String hGetName() throws Exception {
    // The name is the item code, not the last URI segment.
    return fCode;
  }

  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 409;
  }

}
