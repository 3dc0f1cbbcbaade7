/*
 * Serves a single file from a per-user generation of an item, generating it first when needed, or
 * lists the skins of a generation module. Both actions call xLoadParams first. It resolves the
 * workspace, the item, the permission and the module into fields that the action then reads. The
 * destination folder and the generation call are shared with SvcWspGenDialog through its static
 * helpers. A refused permission sets fPermDenied rather than fError.
 */
package eu.velvevo.wsp.service.itemdyngen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.service.SvcWspDialogBase;
import eu.velvevo.wsp.service.gen.SvcWspGenDialog;

import java.util.Collections;
import java.util.List;

/**
 * Dialogue de génération dynamique d'un item :
 * <ul>
 * <li>Get : le fichier pPath de la génération cdGen de l'item refUri de l'atelier param ; la génération (propre à
 * l'utilisateur) est produite si elle n'existe pas ou si l'item a changé depuis ;</li>
 * <li>GetSkins : les habillages proposés par le module de génération.</li>
 * </ul>
 * Un refus de permission n'est pas une erreur : isPermDenied().
 */
public class SvcItemDynGenDialog extends SvcWspDialogBase {

  public static final String CDACTION_Get = "Get";
  public static final String CDACTION_GetSkins = "GetSkins";

  public static String sParamsInit = "SvcItemDynGenReader";
  public static String sDialogResult = "SvcItemDynGenSender";

  // Paramètres
  protected String fRefUri = null;
  protected String fCdGen = null;
  protected String fPath = null;
  protected String fSkinCode = null;

  // Retours
  protected IHWorkspace fWorkspace = null;
  protected ISrcNode fSrcNode = null;
  protected IItemDef fItemDef = null;
  protected IModuleGen fModuleGen = null;
  protected ISrcContent fContentResult = null;
  /**
   * Stays an empty list when loading fails, so getSkins never returns null.
   */
  protected List<ISkin> fSkins = Collections.emptyList();
  protected boolean fPermDenied = false;

  public SvcItemDynGenDialog(IService pService) {
    super(pService);
  }

  public void setRefUri(String pRefUri) {
    fRefUri = pRefUri;
  }

  public void setCdGen(String pCdGen) {
    fCdGen = pCdGen;
  }

  /** Chemin du fichier demandé, relatif à la racine de la génération. */
  public void setPath(String pPath) {
    fPath = pPath;
  }

  public void setSkinCode(String pSkinCode) {
    fSkinCode = pSkinCode;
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
    return CDACTION_Get;
  }

  public boolean isPermDenied() {
    return fPermDenied;
  }

  /** Le fichier demandé, null s'il n'existe pas dans la génération. */
  public ISrcContent getContentResult() {
    return fContentResult;
  }

  public boolean isCacheAllowed() {
    // False when the owning service is not a SvcItemDynGen.
    return fService instanceof SvcItemDynGen && ((SvcItemDynGen) fService).isCacheAllowed();
  }

  public List<ISkin> getSkins() {
    return fSkins;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (CDACTION_Get.equals(vCdAction)) {
      try {
        if (!xLoadParams(SvcItemDynGen_Perms.Get)) return this;
        // Always the per-user folder (shared is false), named from fCdGen as a one-element stack,
        // e.g. "/<item id>/~<account>/<cdGen>".
        ISrcNode vDest = fWorkspace.hGetFolderGeneration().findNodeByUri(SvcWspGenDialog.createSrcUriGenDest(fSrcNode, fCdGen, getContextUser(), false));
        // Regenerates when the destination is not a folder or is older than the item tree.
        // Example: destination modified at 100, tree at 120, so it regenerates.
        boolean vToGenerate = vDest.getContentStatus() != 2 || vDest.getLastModif() < fSrcNode.getTreeLastModif();
        // While a generation holds the lock, no second one starts; the file is then read from the
        // destination as it stands, and may be missing.
        if (vToGenerate && !DestLockMgr.get().isDestWriteLocked(vDest)) {
          // Unlike Generate in SvcWspGenDialog, an unknown skin code gives a null skin instead of
          // an error. A destination taken between the check and this call makes generate throw,
          // and the catch below turns that into fError.
          ThreadGen vThreadGen = SvcWspGenDialog.generate(fModuleGen, fItemDef, SvcWspGenDialog.findSkin(fModuleGen, fSkinCode), vDest, this);
          if (vThreadGen.getError() != null) {
            fError = vThreadGen.getError();
            return this;
          }
        }
        // Defaults to "index.html"; "/css/a.css" becomes "css/a.css".
        String vPath = fPath == null || fPath.length() == 0 ? "index.html" : fPath;
        while (vPath.startsWith("/")) vPath = vPath.substring(1);
        ISrcContent vContent = SrcFeaturePaths.findContentByPath(vDest, vPath, false);
        // Only a file (status 1) is served; a folder or a missing path gives null with no error.
        fContentResult = vContent != null && vContent.getContentStatus() == 1 ? vContent : null;
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
      return this;
    } else if (CDACTION_GetSkins.equals(vCdAction)) {
      try {
        if (!xLoadParams(SvcItemDynGen_Perms.GetSkins)) return this;
        List<ISkin> vSkins = fModuleGen.listSkins();
        if (vSkins != null) fSkins = vSkins;
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
      return this;
    }
    return super.xExecuteDialog();
  }

  /**
   * @return false si un paramètre ne se résout pas (fError) ou si la permission pPerm est refusée (fPermDenied).
   */
  protected boolean xLoadParams(IPermission pPerm) throws Exception {
    fWorkspace = xFindWsp(getParam());
    if (fWorkspace == null) return false;
    if (fRefUri == null || fCdGen == null) {
      fError = new LogMsg("Parameters refUri and cdGen are required.");
      return false;
    }
    fSrcNode = xExistingNode(SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUri), fRefUri, "Item");
    if (fSrcNode == null) return false;
    // A null answer counts as allowed; only an explicit false denies, and fError stays unset.
    Boolean vAllowed = fWorkspace.hasPermission(pPerm, fSrcNode);
    if (vAllowed != null && !vAllowed.booleanValue()) {
      fPermDenied = true;
      return false;
    }
    fItemDef = xItemDef(fSrcNode, fRefUri);
    if (fItemDef == null) return false;
    // cdGen is used directly as the module code, with no stack extraction.
    fModuleGen = fItemDef.getItemType().<IModuleGen> getModule(fCdGen);
    if (fModuleGen == null) {
      fError = new LogMsg("Generator '" + fCdGen + "' unknown for item '" + fRefUri + "'.");
      return false;
    }
    return true;
  }
}
