/*
 * Serves dialog requests for SvcLiveCollab. Connect, the default action, asks for a client token
 * for the current user. ReconnectServer restarts the server link. The getters give the token and
 * the websocket URL the client should use, built from the setter parameters when no URL is
 * configured.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcLiveCollabDialog extends SvcDialogBase {
  public static final String CDACTION_CONNECT = "Connect";
  public static final String CDACTION_RECONNECT_SERVER = "ReconnectServer";
  public static final String sSvcNodeReader = "SvcLiveCollabReader";
  public static final String sSvcNodeSender = "SvcLiveCollabSender";

  protected SvcLiveCollab fLiveCollabService;
  protected String fParamClientId;
  protected String fParamHost;
  protected boolean fParamSecure;
  /**
   * -1 means no proxy port was given, so the server port is used.
   */
  protected int fParamPort = -1;
  protected String fConnectResponseToken;

  SvcLiveCollabDialog(SvcLiveCollab pService) {
    super(pService);
    fLiveCollabService = (SvcLiveCollab) fService;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcNodeSender;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcNodeReader;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CONNECT;
  }

  @Override
  protected final IDialog xExecuteDialog() throws Exception {
    // Any other action does nothing and still returns this dialog.
    if (CDACTION_CONNECT.equals(getCdAction())) {
      xConnectRequest();
    } else if (CDACTION_RECONNECT_SERVER.equals(getCdAction())) {
      fLiveCollabService.reconnectServer();
    }
    return this;
  }

  public void xConnectRequest() throws Exception {
    // The token stays null when connecting or the acknowledgement failed.
    fConnectResponseToken = fLiveCollabService.connectRequest(ThreadUser.getUser().getAccount(), fParamClientId);
  }

  public String getLiveCollabWsUrl() {
    // For a distant server the URL is the one the server sent, null if none has arrived.
    if (fLiveCollabService.getDistantServer() != null) {
      return fLiveCollabService.getServerWsUrl();
    }
    String vConnectUrl = fLiveCollabService.getServerConnectUrl();
    if (vConnectUrl != null && vConnectUrl.length() > 0) {
      return vConnectUrl;
    }
    String vProtocol = fParamSecure ? "wss" : "ws";
    int vPort = fParamPort != -1 ? fParamPort : fLiveCollabService.getServerPort();
    return vProtocol + "://" + fParamHost + ":" + vPort + "/ws";
  }

  public String getConnectResponseToken() {
    return fConnectResponseToken;
  }

  public void setParamClientId(String pClientId) {
    this.fParamClientId = pClientId;
  }

  public void setParamSecure(boolean pSecure) {
    this.fParamSecure = pSecure;
  }

  public void setParamHost(String pHost) {
    this.fParamHost = pHost;
  }

  public void setParamProxyPort(int pPort) {
    this.fParamPort = pPort;
  }
}
