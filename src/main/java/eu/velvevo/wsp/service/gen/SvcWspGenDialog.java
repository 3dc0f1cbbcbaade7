package eu.velvevo.wsp.service.gen;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.DestLockMgr;
import com.velvevo.m.ge.generator.IGeneratorStatic;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.module.gen.IModuleGen;
import eu.velvevo.wsp.module.gen.ThreadGen;
import eu.velvevo.wsp.service.SvcWspDialogBase;

/**
 * Dialogue du service de génération : état de la génération d'un item (GetGenInfo) et génération (Generate).
 * <p>
 * Une génération est désignée par sa pile de codes de modules de génération (uriSubInst : "gen_a[/gen_b...]", le dernier
 * code est celui du module à employer) ; sa destination est un dossier du dossier de génération de l'atelier, propre à
 * l'item racine et à l'utilisateur (sauf génération partagée) : voir {@link #createSrcUriGenDest}.
 */
public class SvcWspGenDialog extends SvcWspDialogBase {

  public static final String CDACTION_GetGenInfo = "GetGenInfo";
  public static final String CDACTION_Generate = "Generate";

  public static String sParamsInit = "SvcWspGenReader";
  public static String sDialogResult = "SvcWspGenSender";

  /** Séparateur des codes de la pile d'une génération. */
  public static final char STACK_SEPARATOR = '/';

  // Paramètres
  protected String fRefUri = null;
  protected String fUriSubInst = null;
  protected String fSkinCode = null;

  // Retours
  protected IHWorkspace fWorkspace = null;
  protected ISrcNode fSrcNode = null;
  protected IItemDef fItemDef = null;
  protected ISrcNode fDestNode = null;
  protected int fGenStatus = GeneratorStatic.STATUSDEST_NONE;

  public SvcWspGenDialog(IService pService) {
    super(pService);
  }

  /**
   * @return le code du module de génération d'une pile de génération (son dernier élément), null pour une pile nulle.
   */
  public static String extractCodeGenFromStack(String pUriSubInst) {
    if (pUriSubInst == null) return null;
    String vStack = pUriSubInst;
    while (vStack.length() > 0 && vStack.charAt(vStack.length() - 1) == STACK_SEPARATOR) vStack = vStack.substring(0, vStack.length() - 1);
    // Without a separator lastIndexOf is -1, so the whole stack is returned. A stack of separators
    // only gives "".
    return vStack.substring(vStack.lastIndexOf(STACK_SEPARATOR) + 1);
  }

  /**
   * Uri, dans le dossier de génération de l'atelier, de la destination de la génération pUriSubInst de l'item pSrc :
   * "/&lt;id de l'item&gt;[/~&lt;compte&gt;]/&lt;pile&gt;" (le compte de l'utilisateur sauf pour une génération partagée).
   */
  public static String createSrcUriGenDest(ISrcNode pSrc, String pUriSubInst, IUser pUser, boolean pShared) {
    // This may create an id on pSrc if it has none.
    String vSrcId = SrcFeatureIds.getOrCreateSrcId(pSrc);
    // Without an id the source uri is used with its slashes replaced, so it stays one segment:
    // "/a/b" gives "_a_b".
    String vItemPart = vSrcId != null ? SrcFeatureIds.extractIdValueFromSrcId(vSrcId) : pSrc.getSrcUri().replace('/', '_');
    StringBuilder vUri = new StringBuilder();
    vUri.append('/').append(vItemPart);
    // With no user the segment is "~anonymous".
    if (!pShared) vUri.append("/~").append(pUser != null ? pUser.getAccount() : "anonymous");
    if (pUriSubInst != null && pUriSubInst.length() > 0) {
      // Example: id "x1", account "bob", stack "gen_a/gen_b" gives "/x1/~bob/gen_a/gen_b".
      if (pUriSubInst.charAt(0) != '/') vUri.append('/');
      vUri.append(pUriSubInst);
    }
    return vUri.toString();
  }

  /**
   * Génère pItemDef dans pDestRoot avec le module pModuleGen, dans le thread courant.
   *
   * @return le ThreadGen de la génération (son générateur donne le statut de la destination, getError() son erreur).
   * @throws Exception si une génération occupe déjà cette destination.
   */
  public static ThreadGen generate(IModuleGen pModuleGen, IItemDef pItemDef, ISkin pSkin, ISrcNode pDestRoot, IDialog pDialog) throws Exception {
    IGeneratorStatic vGen = pModuleGen.popStaticGenerator();
    vGen.setDestRoot(pDestRoot);
    // The destination is taken by another generation. The generator goes back to the module before
    // throwing.
    if (!vGen.initDestination()) {
      pModuleGen.freeStaticGenerator(vGen);
      throw LogMgr.newException("Generation already working in this folder destination.");
    }
    ThreadGen vThreadGen = new ThreadGen();
    try {
      IContext vContext = pModuleGen.createContext(pItemDef, pSkin, pDialog);
      vGen.setProperty("callerDialog", pDialog);
      vThreadGen.setProps(pModuleGen, vGen, vContext);
    } catch (Exception e) {
      vGen.closeDestination(true);
      pModuleGen.freeStaticGenerator(vGen);
      throw e;
    }
    // run() rather than a new thread: the generation is finished when generate returns.
    vThreadGen.run();
    return vThreadGen;
  }

  /**
   * @return l'habillage pSkinCode du module pModuleGen (le dernier de ce code), null si pSkinCode est null ou inconnu.
   */
  public static ISkin findSkin(IModuleGen pModuleGen, String pSkinCode) throws Exception {
    ISkin vSkin = null;
    if (pSkinCode != null) {
      for (ISkin vCandidate : pModuleGen.listSkins()) {
        // No break, so with duplicate codes the last skin wins.
        if (pSkinCode.equals(vCandidate.getCode())) vSkin = vCandidate;
      }
    }
    return vSkin;
  }

  public void setRefUri(String pRefUri) {
    fRefUri = pRefUri;
  }

  public void setUriSubInst(String pUriSubInst) {
    fUriSubInst = pUriSubInst;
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
    return CDACTION_GetGenInfo;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public ISrcNode getDestNode() {
    return fDestNode;
  }

  /** Statut de la destination (GeneratorStatic.STATUSDEST_*). */
  public int getGenStatus() {
    return fGenStatus;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    if (CDACTION_GetGenInfo.equals(vCdAction)) {
      try {
        if (!xLoadParams(SvcWspGen_Perms.GetGenInfo)) return this;
        // The lock is checked first, so a running generation reports WORKING even if its folder
        // already exists.
        if (DestLockMgr.get().isDestWriteLocked(fDestNode)) fGenStatus = GeneratorStatic.STATUSDEST_WORKING;
        else if (fDestNode.getContentStatus() == 2) fGenStatus = GeneratorStatic.STATUSDEST_OK;
        else fGenStatus = GeneratorStatic.STATUSDEST_NONE;
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
      return this;
    } else if (CDACTION_Generate.equals(vCdAction)) {
      try {
        if (!xLoadParams(SvcWspGen_Perms.Generate)) return this;
        // The module used is the one named by the last code of the stack.
        IModuleGen vModuleGen = fItemDef.getItemType().<IModuleGen> getModule(extractCodeGenFromStack(fUriSubInst));
        if (vModuleGen == null) {
          fError = new LogMsg("Generator '" + fUriSubInst + "' unknown for item '" + fRefUri + "'.");
          return this;
        }
        ISkin vSkin = findSkin(vModuleGen, fSkinCode);
        // An unknown skin code is an error. A null skin code is allowed and generates with a null
        // skin.
        if (fSkinCode != null && vSkin == null) {
          fError = new LogMsg("Skin '" + fSkinCode + "' unknown.");
          return this;
        }
        ThreadGen vThreadGen = generate(vModuleGen, fItemDef, vSkin, fDestNode, this);
        // The status is read after the run, and any generation error replaces fError.
        fGenStatus = vThreadGen.getGen().getDestStatus();
        if (vThreadGen.getError() != null) fError = vThreadGen.getError();
      } catch (Exception e) {
        fError = LogMgr.getMessage(e);
      }
      return this;
    }
    return super.xExecuteDialog();
  }

  /**
   * Résout l'atelier (param), l'item racine (refUri) et la destination ; vérifie la permission pPerm sur l'item.
   *
   * @return false (et fError) si un paramètre ne se résout pas.
   */
  protected boolean xLoadParams(IPermission pPerm) throws Exception {
    fWorkspace = xFindWsp(getParam());
    if (fWorkspace == null) return false;
    // Both refUri and uriSubInst are required. The workspace is resolved before they are checked.
    if (fRefUri == null || fUriSubInst == null) {
      fError = new LogMsg("Parameters refUri and uriSubInst are required.");
      return false;
    }
    fSrcNode = xExistingNode(SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUri), fRefUri, "Item");
    if (fSrcNode == null) return false;
    // Permission is checked on the item, after it is found and before its definition is read.
    if (ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(pPerm, fSrcNode);
    fItemDef = xItemDef(fSrcNode, fRefUri);
    if (fItemDef == null) return false;
    // Only a SvcWspGen service can make the generation shared. Otherwise the destination is per
    // user.
    boolean vShared = fService instanceof SvcWspGen && ((SvcWspGen) fService).isSharedGen();
    fDestNode = fWorkspace.hGetFolderGeneration().findNodeByUri(createSrcUriGenDest(fSrcNode, fUriSubInst, getContextUser(), vShared));
    return true;
  }
}
