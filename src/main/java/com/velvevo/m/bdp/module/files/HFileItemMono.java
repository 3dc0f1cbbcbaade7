/*
 * Shows an item of a single-content type as a plain file. Its status is only absent or file, it
 * has no children, and its content is read straight from the repository by item id and content
 * format. Writes take the same path as the other item files: find the files module from space,
 * code and stream; hand off to another module's file when that module differs; then save through
 * the module's save module with the dialog's account and client id.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.HInputStreamEmpty;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.List;

public class HFileItemMono extends HFileItem {

  /**
   * La gestion de ce type de fichier est déléguée à un module.
   */
  protected HModuleFilesMono fModuleFiles = null;
  /**
   * Le path est stocké une fois calculé
   */
  protected String fUri = null;

  /**
   * Takes an HItemDefVersRes, which matches the cast in hGetContentLength.
   */
  public HFileItemMono(HItemDefVersRes pItemVers, IHItemType pType, HModuleFilesMono pItemMgr) {
    super();
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Builds a new HItemDefVers from workspace, space and code alone, for an item known only by its
   * address.
   */
  public HFileItemMono(IHWorkspace pWsp, String pSpace, String pCode, IHItemType pType, HModuleFilesMono pItemMgr) {
    fItemDef = new HItemDefVers( pWsp, pSpace, pCode);
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }
  
  /**
   * Le status : absent ou fichier (1).
   */
  @Override
  public int hGetStatus() throws Exception {
    // Any status other than -1 counts as a file; this type never reports a folder.
    return (fItemDef.fStatus == -1 ? -1 : 1);
  }

  @Override
  public String hGetPath() throws Exception {
    // Cached on first call. Workspace "w1", space "s" and code "doc" give "/w1/s/doc".
    if (fUri == null) fUri = "/" + fItemDef.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace + "/" + fItemDef.fCode;
    return fUri;
  }

  /**
   * Retourne le poids du contenu principal (en octets)
   */
  @Override
  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes) fItemDef).fLength;
  }

  /**
   * Charge via l'accesseur de contenu le flux
   */
  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    // There is no folder check here. A null from content access becomes an empty stream, so the
    // result is never null.
    InputStream vStream = fItemType.hGetRepository().hGetContentAccess().hReadStream( fItemDef.fId, fItemType.hGetContentFormat(), null, null, null);
    return vStream != null ? new HVirtualStream( vStream) : new HVirtualStream( HInputStreamEmpty.sSingleton);
  }

  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // A single-content item has no children, and null is returned rather than an empty list.
    return null;
  }

  /**
   * Enregistre le flux via le module files en charge du type de l'item.
   */
  @Override
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    int vResult = 403;
    // The handler is shared by type resolution and the save, and is closed in finally on every
    // path.
    HStreamHandler vStream = pStream != null ? new HStreamHandler( pStream) : null;
    try {
      IHModuleFiles vModuleFileOk = xFindModuleFiles( fItemDef.hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, vStream, fModuleFiles.hGetCodeModule());
      if (vModuleFileOk == null) {
        return 403;
      }
      else {
        // If the resolved module is not this file's module, a file from that module takes the save
        // for the same space and code.
        HFileItem vFileDest = vModuleFileOk != fModuleFiles ? vModuleFileOk.hCreateFileFromUrl( fItemDef.hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode) : this;
        vResult = vFileDest.xWriteItem( vStream, pDialog);
      }
    }
    catch (WNotAllowedException e) {
      // A refusal gives 403. Other exceptions propagate once the handler is closed.
      return 403;
    }
    finally {
      if (vStream != null) {
        vStream.hCloseAndPurgeCache();
      }
    }
    return vResult;
  }
  
  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // Case changes are always refused.
    return 403;
  }
  
  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }

  @Override
  public int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    IWUser vActeur = pDialog.hGetUser();
    // Uses the user's account, or null when there is no user, and the client id from an
    // IContextBdp context. The result is 204 once hSaveItem returns.
    fModuleFiles.hGetModuleSave().hSaveItem( fItemDef, null, pStream, vActeur != null ? vActeur.hGetAccount() : null, ((IContextBdp) pDialog.hGetContext()).getClientId(), null);
    return 204;
  }

}
