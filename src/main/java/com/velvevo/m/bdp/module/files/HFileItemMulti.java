/*
 * Shows an item of a multi-content type as a folder whose children are its resources, each wrapped
 * as an HFileItemMultiRes. The item itself has no stream and zero length. A case change rewrites
 * the item code in place and validates the item through the save module. Writes find the files
 * module from space, code and stream, possibly hand off to another module's file, and save the
 * item definition through that module.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Un fichier appartenant à un type d'item fonctionnant en multi contenu
 *
 */
public class HFileItemMulti extends HFileItem {

  /**
   * La gestion de ce type de fichier est déléguée à un module.
   */
  protected HModuleFilesMulti fModuleFiles = null;
  /**
   * Le path est stocké une fois calculé
   */
  protected String fUri = null;

  /**
   * Used when the item version is already loaded.
   */
  public HFileItemMulti(HItemDefVers pItemVers, IHItemType pType, HModuleFilesMulti pItemMgr) throws Exception {
    super();
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Builds a new HItemDefVers from workspace, space and code alone, for an item known only by its
   * address.
   */
  public HFileItemMulti(IHWorkspace pWsp, String pSpace, String pCode, IHItemType pType, HModuleFilesMulti pItemMgr) {
    fItemDef = new HItemDefVers( pWsp, pSpace, pCode);
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Le status : absent ou dossier (2).
   */
  @Override
  public int hGetStatus() throws Exception {
    // Any status other than -1 counts as a folder; this type never reports a plain file.
    return (fItemDef.fStatus == -1 ? -1 : 2);
  }

  @Override
  public String hGetPath() throws Exception {
    // Cached on first call as /workspaceCode/space/code, so a code changed later by hChangeCasse
    // does not appear here once the path is cached.
    if (fUri == null) fUri = "/" + fItemDef.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace + "/" + fItemDef.fCode;
    return fUri;
  }

  @Override
  public long hGetContentLength() throws Exception {
    // A folder has no content of its own, so its length is 0 and hReadStream returns null.
    return 0;
  }

  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  /**
   * Retourne les ressources de l'item sous forme de fichiers
   */
  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // The list is filled from the root path "/" of the item's content in the type's format. Each
    // resource definition is then replaced in place by a child file whose parent is this item.
    List vList = new ArrayList();
    fItemType.hGetRepository().hGetContentAccess().hListResourceDef( vList, fItemDef.fId, fItemType.hGetContentFormat(), "/", true, null);
    for( int i = 0; i < vList.size(); i++) {
      IHResourceDef vResDef = (IHResourceDef) vList.get( i);
      vList.set( i, new HFileItemMultiRes( this, vResDef));
    }
    return vList;
  }

  /**
   * Si elle change, elle change le code de l'item
   */
  @Override
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    // Recherche le module files en charge du type.
    IHModuleFiles vModuleFileOk = xFindModuleFiles( fItemDef.hGetWorkspace(), fItemDef.fSpace, fItemDef.fCode, null, fModuleFiles.hGetCodeModule());
    // Type resolution runs with a null stream, so only space and code count. A null result gives
    // 403 before anything is changed.
    if (vModuleFileOk == null) {
      return 403;
    }
    // fItemDef is changed in place before validation, so it keeps pNewName from here on even if
    // hValidateItem throws.
    fItemDef.fCode = pNewName;
    // Valide l'item sous son nouveau code.
    IWUser vActeur = pDialog.hGetUser();
    // Validation goes through the resolved module's save module, not through fModuleFiles. It uses
    // the user's account, or null when there is no user, and the client id from an IContextBdp
    // context.
    vModuleFileOk.hGetModuleSave().hValidateItem( fItemDef, null, vActeur != null ? vActeur.hGetAccount() : null, ((IContextBdp) pDialog.hGetContext()).getClientId(), null);
    return 204;
  }
  
  @Override
  public final IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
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
        // When the resolved module is a different object from fModuleFiles, that module builds the
        // destination file for the same space and code. Otherwise this folder saves itself.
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
  public int xWriteItem(HStreamHandler pStream, IHDialog pDialog) throws Exception {
    try {
      IWUser vActeur = pDialog.hGetUser();
      // Passes null where the stream goes, so pStream does not reach hSaveItem. Any exception is
      // rethrown unchanged, and 204 is returned only when the save returns normally.
      fModuleFiles.hGetModuleSave().hSaveItem( fItemDef, null, null, vActeur != null ? vActeur.hGetAccount() : null, ((IContextBdp) pDialog.hGetContext()).getClientId(), null);
      return 204;
    }
    catch (Exception e) {
      throw e;
    }
  }

}
