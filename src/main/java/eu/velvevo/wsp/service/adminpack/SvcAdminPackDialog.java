/*
 * Runs pack administration actions against the repository of the owning SvcAdminPack.
 * xExecuteDialog fetches the repository, checks that it has a pack manager, then chooses an action
 * by cdAction, with listing as the default. Each action checks a permission when enhanced security
 * is on, then looks up, installs or uninstalls a pack and keeps it in fPack. Exceptions inside the
 * action block are logged and kept in fMessageException instead of being thrown, and the getters
 * expose the repository, pack and error afterwards.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;

public class SvcAdminPackDialog extends SvcDialogBase {
  // Les cdAction
  public static final String CDACTION_ListPacks = "ListPacks";
  public static final String CDACTION_InfoPack = "InfoPack";
  public static final String CDACTION_InstallPack = "InstallPack";
  public static final String CDACTION_UninstallPack = "UninstallPack";

  // Nom de la classe de gestion des parametres initiaux
  public static String sParamsInit = "SvcAdminPackReader";
  // Nom de la classe de gestion du resultat
  public static String sDialogResult = "SvcAdminPackSender";

  protected InputStream fParamStream = null;
  protected IRepository fRepository = null;
  protected IPack fPack = null;
  protected ILogMsg fMessageException = null;
  /**
   * Returned by getDialogResult; it starts as the sender name, and nothing in this class changes
   * it.
   */
  protected Object fResult = sDialogResult;

  public SvcAdminPackDialog(SvcAdminPack pService) {
    super(pService);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return fResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListPacks;
  }

  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();

    // Called outside the try, so a failure to resolve the repository is thrown to the caller
    // rather than captured in fMessageException.
    fRepository = ((SvcAdminPack) fService).getRepository(this);

    try {
      if (fRepository.getPackMgr() == null) {
        throw new Exception("Aucun packMgr décl" + "aré pour ce repository.");
      }

      // ListPacks
      if (CDACTION_ListPacks.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity())
          getUniverse().checkPermission(SvcAdminPack_Perms.ListPacks);
      }
      // Detail pack
      else if (CDACTION_InfoPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity())
          getUniverse().checkPermission(SvcAdminPack_Perms.InfoPack);

        // The pack id comes from getParam; whatever getPack returns, null included, is kept in
        // fPack.
        fPack = fRepository.getPackMgr().getPack(getParam());
      }
      // Installation pack
      else if (CDACTION_InstallPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity())
          getUniverse().checkPermission(SvcAdminPack_Perms.InstallPack);

        // The stream must have been set through setParamStream before execution.
        fPack = fRepository.getPackMgr().installPack(getParamStream(), true);
      }
      // Install'UnPack'
      else if (CDACTION_UninstallPack.equals(vCdAction)) {
        if (ScSecurity.isEnhancedSecurity())
          getUniverse().checkPermission(SvcAdminPack_Perms.UninstallPack);

        fPack = fRepository.getPackMgr().getPack(getParam());
        // Checked here so that a wrong id yields a message naming the id in fMessageException
        // before uninstallPack is reached.
        if (fPack == null)
          throw LogMgr.newException("Pack à désinstaller non trouvé (id du pack: %s).", getParam());

        fRepository.getPackMgr().uninstallPack(fPack);
      }
      // default : continue
      else {
        // Unknown actions go to the base dialog, and the dialog it returns becomes the result.
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // The error is both kept for the result and published to the log; the method still returns
      // normally.
      fMessageException = LogMgr.getMessage(e);
      LogMgr.publishMessage(fMessageException);
    }
    return vResult;
  }

  public IRepository getRepository() {
    return fRepository;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  public IPack getPack() {
    return fPack;
  }
}
