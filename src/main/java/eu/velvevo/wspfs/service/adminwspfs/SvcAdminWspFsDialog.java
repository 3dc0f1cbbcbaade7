package eu.velvevo.wspfs.service.adminwspfs;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWsp;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWspDialog;
import eu.velvevo.wsp.service.adminwsp.SvcAdminWsp_Perms;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wspfs.FsWspProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialogue d'administration des ateliers d'un repository en fichiers (FsWspProvider), en plus de ceux de
 * SvcAdminWspDialog :
 * <ul>
 * <li>CheckWspOnPath : cherche un atelier existant (fichier .wspmeta) dans le dossier de contenu donné
 * (contentPath, ou le dossier par défaut du code) ; son type est rendu par getWspTypeFound() ;</li>
 * <li>ChangePaths : réenregistre l'atelier (param) sur d'autres dossiers de contenu / générations
 * (contentPath / genPath, vides : dossiers par défaut), sans toucher aux fichiers.</li>
 * </ul>
 */
public class SvcAdminWspFsDialog extends SvcAdminWspDialog {

  public static final String CDACTION_CheckWspOnPath = "CheckWspOnPath"; //$NON-NLS-1$
  public static final String CDACTION_ChangePaths = "ChangePaths"; //$NON-NLS-1$

  protected String fParamContentPath = null;
  protected String fParamGenPath = null;

  protected WspType fWspTypeFound = null;

  public static String sParamsInit = "SvcAdminWspFsReader"; //$NON-NLS-1$
  public static String sDialogResult = "SvcAdminWspFsSender"; //$NON-NLS-1$

  public SvcAdminWspFsDialog(SvcAdminWsp pService) {
    super(pService);
    fResult = sDialogResult;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  public void setParamContentPath(String pParamContentPath) {
    fParamContentPath = pParamContentPath;
  }

  public void setParamGenPath(String pParamGenPath) {
    fParamGenPath = pParamGenPath;
  }

  /** @return le type de l'atelier trouvé par CheckWspOnPath, null si aucun. */
  public WspType getWspTypeFound() {
    return fWspTypeFound;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    // Any other action code, null included, goes to the base dialog.
    if (!CDACTION_CheckWspOnPath.equals(vCdAction) && !CDACTION_ChangePaths.equals(vCdAction)) {
      return super.xExecuteDialog();
    }
    fRepository = ((SvcAdminWsp) fService).getRepository(this);
    try {
      // The provider is cast to FsWspProvider; any other provider fails here and the error ends in
      // fMessageException.
      FsWspProvider vWspProv = (FsWspProvider) fRepository.getWspProvider();
      if (CDACTION_CheckWspOnPath.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity()) {
          // Checking a path requires the workspace creation permission under enhanced security.
          getUniverse().checkPermission(SvcAdminWsp_Perms.CreateWsp);
        }
        initRefsWsp();
        // An empty contentPath means the default content folder of the code given as param.
        fWspTypeFound = vWspProv.lookForExistingWspType(fRepository, getParam(), emptyToNull(fParamContentPath));

      } else {
        initRefsWsp();
        checkPermOnWspDef(SvcAdminWsp_Perms.UpdateWspProps);
        // The title is read before deletion, since the recreated definition starts without one.
        String vTitle = fWspDefinition != null ? fWspDefinition.getWspTitle() : null;
        // Both flags false only unlist the workspace; files stay, and the null meta stream below
        // keeps the existing meta file.
        vWspProv.deleteWsp(getParam(), false, false);
        fWspDefinition = vWspProv.hCreateWsp(getParam(), emptyToNull(fParamContentPath), emptyToNull(fParamGenPath), null);
        // hCreateWsp gives null when the code was listed again between the two calls; the title is
        // then not restored.
        if (fWspDefinition != null && vTitle != null) {
          Map<String, Object> vParams = new HashMap<String, Object>();
          vParams.put("title", vTitle);
          fWspDefinition.updateWsp(vParams);
        }
        // The handler is fetched afresh for the re-registered workspace.
        fWspHandler = fRepository.getWspHandler(getParam(), true);
      }
    } catch (Exception e) {
      // Errors are reported through fMessageException instead of being thrown; a failure after
      // deleteWsp leaves the workspace unlisted.
      fMessageException = LogMgr.getMessage(e);
    }
    return this;
  }

  protected static String emptyToNull(String pValue) {
    return pValue == null || pValue.length() == 0 ? null : pValue;
  }
}
