/*
 * Admin dialog that runs one action per request on a repository's workspaces, chosen by the
 * cdAction string and List by default. xExecuteDialog fetches the repository from the service,
 * then most actions resolve the workspace whose code is the dialog param through initRefsWsp and
 * check a permission before acting. Results stay in fields that the caller reads back through the
 * getters after execution, and GetRes alone replaces the dialog result with a file or zip
 * download. Exceptions thrown inside the action switch are caught and kept as a log message, so
 * callers must look at getMessageException rather than expect a throw.
 */
package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.ZipperSrc;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.provider.ITrashedWspAdapter;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SvcAdminWspDialog extends SvcDialogBase {

  public static final String CDACTION_List = "List"; //$NON-NLS-1$
  public static final String CDACTION_InfoWspProvider = "InfoWspProvider"; //$NON-NLS-1$
  public static final String CDACTION_InfoWsp = "InfoWsp"; //$NON-NLS-1$
  public static final String CDACTION_CreateWsp = "CreateWsp"; //$NON-NLS-1$
  public static final String CDACTION_DeleteWsp = "DeleteWsp"; //$NON-NLS-1$
  public static final String CDACTION_ListTrash = "ListTrash"; //$NON-NLS-1$
  public static final String CDACTION_RestoreWsp = "RestoreWsp"; //$NON-NLS-1$
  public static final String CDACTION_DeletePermanentlyWsp = "DeletePermanentlyWsp"; //$NON-NLS-1$
  public static final String CDACTION_UpdateWspProps = "UpdateWspProps"; //$NON-NLS-1$
  public static final String CDACTION_IsMigrationNeeded = "IsMigrationNeeded"; //$NON-NLS-1$
  public static final String CDACTION_UpdateWspType = "UpdateWspType"; //$NON-NLS-1$
  public static final String CDACTION_MigrateUpdateWspType = "MigrateUpdateWspType"; //$NON-NLS-1$
  public static final String CDACTION_ReloadWsp = "ReloadWsp"; //$NON-NLS-1$
  public static final String CDACTION_GetRes = "GetRes"; //$NON-NLS-1$
  public static final String CDACTION_ExportConfig = "ExportConfig"; //$NON-NLS-1$
  public static final String CDACTION_ActivateModeLoadAllItems = "ActivateModeLoadAllItems"; //$NON-NLS-1$
  public static final String CDACTION_DectivateModeLoadAllItems = "DectivateModeLoadAllItems"; //$NON-NLS-1$
  public static final String CDACTION_StatusLoadedAllItems = "StatusLoadedAllItems"; //$NON-NLS-1$
  public static final String CDACTION_RemoveCache = "RemoveCache"; //$NON-NLS-1$

  /**
   * A key is downloadable when it has a '.safe.' segment or ends in '.wsp', e.g. 'doc.safe.css' or
   * 'main.wsp'.
   */
  public static Pattern sSafeIdentifierKeyRes = Pattern.compile(".*\\.(safe)\\..*|.*\\.wsp$"); //$NON-NLS-1$
  /**
   * Fallback for keys failing the first pattern: a sub-path inside some 'skin' folder, at its
   * start or after a '/', e.g. 'skin/a.css' or 'img/skin/b.png'.
   */
  public static Pattern sSafeIdentifierKeyResPath = Pattern.compile("(.*\\/)?skin\\/.*"); //$NON-NLS-1$

  /**
   * Marker objects: the first is what getParamsInitializer returns, the second stays the dialog
   * result until a GetRes succeeds.
   */
  public static String sParamsInit = "SvcAdminWspReader"; //$NON-NLS-1$
  public static String sDialogResult = "SvcAdminWspSender"; //$NON-NLS-1$

  // Informations entrantes
  protected InputStream fParamStream = null; // Définition de <wsp> dans ParamWspMeta
  protected Map<String, Object> fParamWspParams = null; // Informations de création dans ParamWspParams

  /**
   * Filled on each run: the repository before any action, the handler and definition by
   * initRefsWsp or CreateWsp; both may be null when the param names no workspace.
   */
  protected IRepository fRepository = null;
  /**
   * When set before execution, CreateWsp and the three type-update actions use it as is, skipping
   * both the parse of the meta stream and the permission check made next to that parse.
   */
  protected WspType fNewWspType = null;
  protected IWspHandler fWspHandler = null;
  protected IWspDefinition fWspDefinition = null;
  protected IWspHandler.IWspTypeUpdater fUpdater = null;
  protected List fListUpdates = null;
  /**
   * Set only when an action throws; holds the message of that exception.
   */
  protected ILogMsg fMessageException = null;
  protected Object fResult = sDialogResult;


  public SvcAdminWspDialog(SvcAdminWsp pService) {
    super(pService);
  }

  /** Cette méthode définit clairement l'objet param du dialogue et facilite la tâche d'affectation de pDialog.param */
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  public Object getDialogResult(IExecFrame pExecFrame) {
    return fResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_List;
  }

  /**
   * InputStream de la définition du Wsp.
   */
  public InputStream getParamWspMeta() {
    return fParamStream;
  }

  public void setParamWspMeta(InputStream pParamWspMeta) {
    fParamStream = pParamWspMeta;
  }

  /**
   * Writes the same field as setParamWspMeta, so whichever of the two is called last supplies the
   * stream.
   */
  public void setParamResStream(InputStream pParamResStream) {
    fParamStream = pParamResStream;
  }

  /**
   * Permet de fournir des paramètres au moment de la création du dialogue.
   */
  public Map<String, Object> getParamWspParams() {
    return fParamWspParams;
  }

  public void setParamWspParams(Map<String, Object> pParamWspParams) {
    fParamWspParams = pParamWspParams;
  }

  public void setNewWspType(WspType pNewWspType) {
    fNewWspType = pNewWspType;
  }

  /**
   * Returns this dialog for every action it handles and the base class result for any other; the
   * repository lookup is the one step outside the try, so only its failure reaches the caller.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    fRepository = ((SvcAdminWsp) fService).getRepository(this);
    try {
      // This branch and the InfoWspProvider, ListTrash and ExportConfig ones only check a global
      // permission under enhanced security and change no field.
      if(CDACTION_List.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminWsp_Perms.List);
        }

      } else if(CDACTION_InfoWspProvider.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminWsp_Perms.InfoWspProvider);
        }

      } else if(CDACTION_InfoWsp.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.InfoWsp);

      } else if(CDACTION_CreateWsp.equals(vCdAction)) {
        IWspProvider vWspProv = fRepository.getWspProvider();
        // Without a preset type, the global CreateWsp permission is checked and the type parsed
        // from the meta stream; the provider then builds the workspace from the params, the type
        // XML and properties filled from the type, and the handler is fetched by the new workspace
        // code.
        if(fNewWspType == null) {
          if(ScSecurity.isEnhancedSecurity()) {
            getUniverse().checkPermission(SvcAdminWsp_Perms.CreateWsp);
          }
          fNewWspType = fRepository.parseWspType(getParamWspMeta());
        }
        fWspDefinition = vWspProv.createWsp(getParamWspParams(), fNewWspType.getXmlAsBlob().getInputStream(true), fNewWspType.fillWspDefProperties(null));
        fWspHandler = fRepository.getWspHandler(fWspDefinition.getWspCode(), true);

      } else if(CDACTION_UpdateWspProps.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.UpdateWspProps);
        fWspDefinition.updateWsp(getParamWspParams());

      } else if(CDACTION_DeleteWsp.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.DeleteWsp);
        fWspDefinition.deleteWsp(getParamWspParams());

      } else if(CDACTION_UpdateWspType.equals(vCdAction)) {
        initRefsWsp();
        // A null updater is reported as a pending migration; otherwise the workspace switches to
        // the new type directly, whereas MigrateUpdateWspType also passes the service's migration
        // user, which may be null.
        if(fNewWspType == null) {
          checkPermOnWspDef(SvcAdminWsp_Perms.UpdateWspType);
          fNewWspType = fRepository.parseWspType(getParamWspMeta());
        }
        fUpdater = fWspHandler.newWspTypeUpdater(fNewWspType);
        if(fUpdater == null) {
          throw LogMgr.newException("Migration pending"); //$NON-NLS-1$
        }
        fUpdater.switchToNewWspType();

      } else if(CDACTION_ListTrash.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminWsp_Perms.ListTrash);
        }

      } else if(CDACTION_RestoreWsp.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.RestoreWsp);
        ITrashedWspAdapter vTrashedWspProvider = fRepository.getWspProvider().getAdapted(ITrashedWspAdapter.class);
        vTrashedWspProvider.restoreWsp(getParam());
        // Resolved again after the restore so the handler and definition read through the getters
        // reflect the restored workspace.
        initRefsWsp();

      } else if(CDACTION_DeletePermanentlyWsp.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.DeletePermanentlyWsp);
        ITrashedWspAdapter vTrashedWspProvider = fRepository.getWspProvider().getAdapted(ITrashedWspAdapter.class);
        vTrashedWspProvider.deletePermanently(getParam(), Options.mapToOptions(getParamWspParams()));

      } else if(CDACTION_MigrateUpdateWspType.equals(vCdAction)) {
        initRefsWsp();
        if(fNewWspType == null) {
          checkPermOnWspDef(SvcAdminWsp_Perms.MigrateUpdateWspType);
          fNewWspType = fRepository.parseWspType(getParamWspMeta());
        }
        fUpdater = fWspHandler.newWspTypeUpdater(fNewWspType);
        if(fUpdater == null) {
          throw LogMgr.newException("Migration pending"); //$NON-NLS-1$
        }
        fUpdater.migrateAndSwitchToNewWspType(((SvcAdminWsp) fService).getMigrationUser());

      } else if(CDACTION_IsMigrationNeeded.equals(vCdAction)) {
        // Only builds the updater for the caller to inspect through getUpdater; no switch happens.
        initRefsWsp();
        if(fNewWspType == null) {
          checkPermOnWspDef(SvcAdminWsp_Perms.IsMigrationNeeded);
          fNewWspType = fRepository.parseWspType(getParamWspMeta());
        }
        fUpdater = fWspHandler.newWspTypeUpdater(fNewWspType);
        if(fUpdater == null) {
          throw LogMgr.newException("Migration pending"); //$NON-NLS-1$
        }

      } else if(CDACTION_ReloadWsp.equals(vCdAction)) {
        initRefsWsp();
        // Checked on the workspace object rather than against definition roles, as RemoveCache is.
        checkPermOnWsp(SvcAdminWsp_Perms.ReloadWsp);
        fWspHandler.reload(fWspDefinition);
        // For id-aware definitions the workspace must be an HWorkspaceFs, whose database fields
        // are then refreshed after the reload.
        if(fWspDefinition.isIdAware()) {
          ((HWorkspaceFs) fWspHandler.getWsp()).forceUpdateDbFields();
        }

      } else if(CDACTION_GetRes.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminWsp_Perms.GetRes);
        }

        // The param has the form keyRes[~lang][#max[#min]][/path]; each part after keyRes is
        // optional.
        String vKey = getParam();
        if(vKey == null) {
          throw LogMgr.newException("KeyRes not defined."); //$NON-NLS-1$
        }

        // check if path is present
        String vPath = null;
        // Only a '/' after the first character splits off a path: 'k.wsp/skin/a.css' gives key
        // 'k.wsp' and path 'skin/a.css', while a leading '/' stays in the key.
        int vPathOffset = vKey.indexOf('/');
        if(vPathOffset > 0) {
          vPath = vKey.substring(vPathOffset + 1);
          vKey = vKey.substring(0, vPathOffset);
        }

        // check if lang is present
        String vLang = null;
        // E.g. key 'doc.safe.css~fr#2.0#1.0' splits into versions '2.0' and '1.0', then keyRes
        // 'doc.safe.css' and lang 'fr'; 'doc.safe.css~' leaves the lang null.
        String[] vVersionString = vKey.split("#");
        String vKeyRes = vVersionString[0];
        if(vKeyRes.contains("~")) {
          String[] vKeyResString = vKeyRes.split("~");
          vKeyRes = vKeyResString[0];
          if(vKeyResString.length >= 2) {
            vLang = vKeyResString[1];
          }
        }

        // check safemode
        if(!sSafeIdentifierKeyRes.matcher(vKeyRes).matches() && !(vPath != null && sSafeIdentifierKeyResPath.matcher(vPath).matches())) {
          // Reached when the keyRes fails the safe pattern and no path inside a 'skin' folder was
          // given; the message quotes the whole param.
          throw LogMgr.newException("KeyRes '%s' not safe for download.", getParam()); //$NON-NLS-1$
        }

        // check version
        ScVersion vMax = ScVersion.UNDEFINED_VERSION;
        ScVersion vMin = ScVersion.UNDEFINED_VERSION;
        // A missing bound stays UNDEFINED_VERSION and is passed that way to searchLocalRes, so
        // '#2.0' alone sets only the maximum.
        if((vVersionString.length >= 2) && (vVersionString[1]!=null)) {
          vMax = new ScVersion(vVersionString[1]);
        }

        if((vVersionString.length >= 3) && (vVersionString[2]!=null)) {
          vMin = new ScVersion(vVersionString[2]);
        }

        // first get local file
        IRes vRes = fRepository.getResMgr().searchLocalRes(vKeyRes, vLang, vMax, vMin);
        File vFile = null;
        if(vRes!=null) {
          vFile = vRes.getLocalFile();
        }
        if(vFile == null) {
          throw LogMgr.newException("KeyRes %s does not exist.", vKey); //$NON-NLS-1$
        }

        // add path if exist
        if((vPath != null) && (vPath.length() > 0)) {
          // Canonical paths resolve '..' and links before the prefix test, and the added separator
          // keeps a sibling like 'res2' from passing as inside 'res'; a path resolving to the
          // folder itself is also refused.
          File vBaseFile = vFile;
          vFile = new File(vFile, vPath);
          // the path must stay inside the resource folder
          if(!vFile.getCanonicalPath().startsWith(vBaseFile.getCanonicalPath() + File.separator)) {
            throw LogMgr.newException("KeyRes '%s' not safe for download.", getParam()); //$NON-NLS-1$
          }
        }

        // A file is streamed with its size, date and a MIME type guessed from its name; a folder
        // is zipped on the fly, so 'skin' downloads as 'skin.zip'; anything else counts as
        // missing.
        if(vFile.isFile()) {
          HttpRespGet vGetResult = new HttpRespGet();
          vGetResult.setInputStream(new FileInputStream(vFile));
          vGetResult.setLength((int) vFile.length());
          vGetResult.setLastModifDate(vFile.lastModified());
          vGetResult.setContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vFile.getName()));
          vGetResult.setDownloadNameFile(vFile.getName());
          fResult = vGetResult;
        } else if(vFile.isDirectory()) {
          HttpRespGet vGetResult = new HttpRespGet();
          vGetResult.setStream(new ZipperSrc(FsMiniFactory.newNodeFromCanonicalFile(vFile, true), null, null));
          vGetResult.setContentType("application/zip"); //$NON-NLS-1$
          vGetResult.setDownloadNameFile(vFile.getName().concat(".zip")); //$NON-NLS-1$
          fResult = vGetResult;
        } else {
          throw LogMgr.newException("KeyRes %s does not exist.", getParam()); //$NON-NLS-1$
        }

      } else if(CDACTION_ActivateModeLoadAllItems.equals(vCdAction)) {
        // Both load-all-items toggles cast the workspace to HWorkspaceFs, as ReloadWsp does for
        // id-aware definitions; any failure there ends up in the stored message.
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.ActivateModeLoadAllItems);
        ((HWorkspaceFs)fWspHandler.getWsp()).hSetModeLoadAllItems(true);

      } else if(CDACTION_DectivateModeLoadAllItems.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.DectivateModeLoadAllItems);
        ((HWorkspaceFs)fWspHandler.getWsp()).hSetModeLoadAllItems(false);

      } else if(CDACTION_StatusLoadedAllItems.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.StatusLoadedAllItems);

      } else if(CDACTION_RemoveCache.equals(vCdAction)) {
        initRefsWsp();
        checkPermOnWsp(SvcAdminWsp_Perms.RemoveCache);
        fWspHandler.removeCache();

      } else if (CDACTION_ExportConfig.equals(vCdAction)) {
        if(ScSecurity.isEnhancedSecurity()) {
          getUniverse().checkPermission(SvcAdminWsp_Perms.ExportConfig);
        }
      } else {
        // Unknown actions go to the base dialog, inside the try so its failures are stored too.
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      fMessageException = LogMgr.getMessage(e);
    }
    return vResult;
  }

  /**
   * Méthodes d'accès aux résultats.
   */
  public IRepository getRepository() {
    return fRepository;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  public IWspHandler.IWspTypeUpdater getUpdater() {
    return fUpdater;
  }

  public List getListDownloadUpdates() {
    return fListUpdates;
  }

  /**
   * Fonction qui initialise fWspHandler et fWspDefinition
   */
  protected void initRefsWsp() throws Exception {
    // The param is taken as the workspace code; with no handler both fields become null, which
    // makes checkPermOnWspDef fall back to the universe-wide check and checkPermOnWsp check
    // nothing.
    fWspHandler = fRepository.getWspHandler(getParam(), true);
    fWspDefinition = fWspHandler != null ? fWspHandler.getWspDefinition() : null;
  }

  /**
   * Vérifie la sécurité d'application sur le Wsp sélectionné.
   * Ne vérifie rien si enhancedSecurity est "off".
   * Si le user thread est super admin, alors la fonction ne vérifie rien
   *
   */
  protected void checkPermOnWspDef(IPermission pPerm) throws ScSecurityError {
    // Without a definition the permission is checked on the universe; with one, it is checked
    // through the extension points against the roles read from the workspace's root content.
    if (fWspDefinition == null) {
      if(ScSecurity.isEnhancedSecurity() && !ThreadUser.getUser().isSuperAdmin()) {
        getUniverse().checkPermission(pPerm);
      }
      return;
    }
    if(ScSecurity.isEnhancedSecurity()) {
      if (ThreadUser.getUser().isSuperAdmin()) return; // "frameless" admin
      getUniverse().getExtPoints().checkPermission(pPerm, SrcFeatureRoles.getRoles(fWspDefinition.getSrcRootContent()));
    }
  }

  /**
   * Checks on the workspace object itself with no super-admin bypass; without a handler it returns
   * without any check, even under enhanced security.
   */
  protected void checkPermOnWsp(IPermission pPerm) throws ScSecurityError {
    if (fWspHandler == null) return;
    if(ScSecurity.isEnhancedSecurity()) {
      fWspHandler.getWsp().checkPermission(pPerm, null);
    }
  }
}
