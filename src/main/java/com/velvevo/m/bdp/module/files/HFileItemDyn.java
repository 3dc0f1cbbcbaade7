/*
 * Shows an item of a dynamic, multi-content type as a file or a folder, depending on the fIsFolder
 * flag of its versioned definition. Content is read from the repository's content access by item
 * id and the type's content format. Children are the item's resource definitions, each wrapped as
 * an HFileItemMultiRes. A write finds the files module again from the incoming stream. If that
 * module differs from this file's own module, it hands off to a file made by that module; the save
 * then runs through the module's save module.
 */
package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.context.IContextBdp;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Un fichier appartenant à un type d'item fonctionnant en dynamique (multi contenu).
 *
 */
public class HFileItemDyn extends HFileItem {

  /**
   * La gestion de ce type de fichier est déléguée à un module.
   */
  protected HModuleFilesDyn fModuleFiles = null;
  /**
   * Le path est stocké une fois calculé
   */
  protected String fUri = null;

  /**
   * hGetContentLength, hGetStatus and hReadStream cast fItemDef to HItemDefVersRes, so they need a
   * definition of that class here.
   */
  public HFileItemDyn(HItemDefVers pItemVers, IHItemType pType, HModuleFilesDyn pItemMgr) throws Exception {
    super();
    fItemDef = pItemVers;
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Builds a new HItemDefVers from workspace, space and code alone, for an item known only by its
   * address.
   */
  public HFileItemDyn(IHWorkspace pWsp, String pSpace, String pCode, IHItemType pType, HModuleFilesDyn pItemMgr) {
    fItemDef = new HItemDefVers( pWsp, pSpace, pCode);
    fItemType = pType;
    fModuleFiles = pItemMgr;
  }

  /**
   * Case changes are always refused with 403.
   */
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pChildErrors, IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // hListResourceDef fills the list from the root path "/" of the item's content in the type's
    // format. The loop then replaces each entry in place with an HFileItemMultiRes whose parent is
    // this file, so callers receive files and not resource definitions.
    List vList = new ArrayList();
    fItemType.hGetRepository().hGetContentAccess().hListResourceDef( vList, fItemDef.fId, fItemType.hGetContentFormat(), "/", true, null);
    for( int i = 0; i < vList.size(); i++) {
      IHResourceDef vResDef = (IHResourceDef) vList.get( i);
      vList.set( i, new HFileItemMultiRes( this, vResDef));
    }
    return vList;
  }

  /**
   * Retourne le poids du contenu principal (en octets)
   */
  @Override
  public long hGetContentLength() throws Exception {
    return ((HItemDefVersRes) fItemDef).fLength;
  }

  @Override
  public IHModuleFiles hGetModuleFiles() throws Exception {
    return fModuleFiles;
  }
  
  @Override
  public String hGetPath() throws Exception {
    // Built once, lazily, as /workspaceCode/space/code. Example: workspace "w1", space "s" and
    // code "doc" give "/w1/s/doc". Later changes to space or code do not update the cached value.
    if (fUri == null) fUri = "/" + fItemDef.hGetWorkspace().hGetCodeWorkspace() + "/" + fItemDef.fSpace + "/" + fItemDef.fCode;
    return fUri;
  }

  /**
   * Le status : absent, dossier (2) ou fichier (1).
   */
  @Override
  public int hGetStatus() throws Exception {
    // A status of -1 gives -1 whatever the folder flag. Any other status gives 2 for a folder and
    // 1 for a file.
    return (fItemDef.fStatus == -1 ? -1 : (((HItemDefVersRes) fItemDef).fIsFolder ? 2 : 1));
  }

  /**
   * Charge via l'accesseur de contenu le flux
   */
  @Override
  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    // A folder has no content stream, so null is returned before the repository is asked.
    if (((HItemDefVersRes) fItemDef).fIsFolder) {
      return null;
    }
    InputStream vStream = fItemType.hGetRepository().hGetContentAccess().hReadStream( fItemDef.fId, fItemType.hGetContentFormat(), null, null, null);
    // When content access returns null, an empty stream is wrapped instead, so a non-folder item
    // always yields a non-null IHStream.
    return vStream != null ? new HVirtualStream( vStream) : new HVirtualStream( HInputStreamEmpty.sSingleton);
  }

  /**
   * Enregistre le flux via le module files en charge du type de l'item.
   */
  @Override
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    // The 403 default is replaced only by the destination's xWriteItem result.
    int vResult = 403;
    // The same handler goes first to type resolution and then to the save. The finally block
    // closes it whatever the outcome; a null input stays null.
    HStreamHandler vStream = pStream != null ? new HStreamHandler( pStream) : null;
    try {
      IHModuleFiles vModuleFileOk = xFindModuleFiles( fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode(), vStream, fModuleFiles.hGetCodeModule());
      if (vModuleFileOk == null) {
        return 403;
      }
      else {
        // When the resolved module is a different object from fModuleFiles, that module builds its
        // own file for the same address and saves through it. Otherwise this file saves itself.
        HFileItem vFileDest = vModuleFileOk != fModuleFiles ? vModuleFileOk.hCreateFileFromUrl( fItemDef.hGetWorkspace(), fItemDef.hGetSpace(), fItemDef.hGetCode()) : this;
        vResult = vFileDest.xWriteItem( vStream, pDialog);
      }
    }
    catch (WNotAllowedException e) {
      // A refusal maps to 403. Other exceptions propagate after the handler has been closed.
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
    IWUser vActeur = pDialog.hGetUser();
    // Saves with the account of the dialog's user, or null when there is no user, and with the
    // client id from the context, which must be an IContextBdp. The result is 204 whenever
    // hSaveItem returns without throwing.
    fModuleFiles.hGetModuleSave().hSaveItem( fItemDef, null, pStream, vActeur != null ? vActeur.hGetAccount() : null, ((IContextBdp) pDialog.hGetContext()).getClientId(), null);
    return 204;
  }

}
