/*
 * Ping service dialog. The Ping action compares an optional client core version with the service
 * minimum and records an error message in fError instead of throwing. GetServerInfo and ReadLogs
 * only check a permission, and any other action is passed to SvcDialogBase. Both the params
 * initializer and the dialog result are static strings shared by every instance.
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.service.adminServer.SvcAdminServer_Perms;

public class SvcPingDialog extends SvcDialogBase {

  public static final String CDACTION_Ping = "Ping";
  public static final String CDACTION_GetServerInfo = "GetServerInfo";
  public static final String CDACTION_ReadLogs= "ReadLogs";

  /**
   * These are static and not final, so changing either affects every dialog; getParamsInitializer
   * and getDialogResult return them as they are.
   */
  public static String sParamsInit = "SvcPingReader";
  public static String sDialogResult = "SvcPingSender";

  protected ILogMsg fError;

  public SvcPingDialog( IService pService ) {
    super( pService );
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Ping;
  }

  public Object getParamsInitializer( IExecFrame pExecFrame ) {
    return sParamsInit;
  }

  public Object getDialogResult( IExecFrame pExecFrame ) {
    return sDialogResult;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if( CDACTION_Ping.equals( vCdAction ) )  {
      // The Ping permission is checked only under enhanced security, while GetServerInfo and
      // ReadLogs always check theirs.
      if (ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcPing_Perms.Ping);
      try {
        // A non-empty parameter is read as the client core version. fError is set only when it is
        // lower than the server's minimum core version; otherwise (or when none is sent) it stays null.
        String vCoreVersion = getParam();
        if (vCoreVersion != null && vCoreVersion.length() > 0 && new ScVersion(vCoreVersion).compareTo(((SvcPing) getService()).getMinCoreVersion()) < 0) {
          SvcPing vSvcPing = (SvcPing) getService();
          // The detailed message carries both the client and minimum versions; fError holds the
          // short text and links the detailed one as its parent message.
          LogMsg vDetailedMsg = new LogMsg("La version du coeur de l'application cliente (%1$s) est trop ancienne"
            + " par rapport à la version du coeur du server (version minimum autorisée : %2$s).", ILogMsg.LogType.Error,
            vCoreVersion, vSvcPing.getMinCoreVersion().toString());
          fError = new LogMsg("La version de votre application cliente est trop ancienne par rapport à la version du server.", ILogMsg.LogType.Error);
          fError.setParentMsg(vDetailedMsg);
        }
      } catch (Exception e) {
        // Any exception from parsing or comparing the version is rethrown, with the raw parameter
        // added to its message.
        throw LogMgr.addMessage(e, "Check version failed : " + getParam());
      }
    } else if (CDACTION_GetServerInfo.equals(vCdAction)) {
      getUniverse().checkPermission(SvcAdminServer_Perms.GetServerInfo);
    } else if (CDACTION_ReadLogs.equals(vCdAction)) {
      getUniverse().checkPermission(SvcPing_Perms.ReadLogs);
    }
    else {
      // Unknown actions go to SvcDialogBase, and whatever dialog it returns replaces this as the
      // result.
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * This is null unless a Ping carried a client version lower than the minimum core version.
   */
  public ILogMsg getError() {
    return fError;
  }

}
