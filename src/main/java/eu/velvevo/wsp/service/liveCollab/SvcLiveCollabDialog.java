/*
 * Dialog front for SvcLiveCollab: the default Connect action asks the service for a client token
 * for the current thread user, while ReconnectServer restarts the server link, and under enhanced
 * security each action first checks its own permission on the universe. Setters receive the client
 * id, host, proxy port and secure flag, which getLiveCollabWsUrl combines with service settings to
 * give the websocket URL that clients should use.
 */
package eu.velvevo.wsp.service.liveCollab;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

public class SvcLiveCollabDialog extends SvcDialogBase {
  public static final String CDACTION_CONNECT = "Connect";
  public static final String CDACTION_RECONNECT_SERVER = "ReconnectServer";
  
  public static final String  sSvcNodeReader = "SvcLiveCollabReader";
  public static final String  sSvcNodeSender = "SvcLiveCollabSender";
  
  protected SvcLiveCollab fLiveCollabService;
  
  protected String fParamClientId;
  protected String fParamHost;
  /**
   * -1 means no proxy port was given, so getLiveCollabWsUrl uses the service's server port.
   */
  protected int fParamPort = -1;
  protected boolean fParamSecure;
  protected String fConnectResponseToken;
  
  SvcLiveCollabDialog(SvcLiveCollab pService) {
    super(pService);
    fLiveCollabService = (SvcLiveCollab)fService;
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
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcLiveCollab_Perms.Connect);
      }
      xConnectRequest();
    } else if (CDACTION_RECONNECT_SERVER.equals(getCdAction())) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcLiveCollab_Perms.ReconnectServer);
      }
      fLiveCollabService.reconnectServer();
    }
    return this;
  }
  
  public void xConnectRequest() throws Exception {
    // The token is null when the server could not be reached or did not ack in time.
    fConnectResponseToken = fLiveCollabService.connectRequest(ThreadUser.getUser().getAccount(), fParamClientId);
  }
  
  /**
   * Priority: the URL reported by a distant server (null if no context message has arrived), then
   * a non-empty configured connect URL, then a built one.
   */
  public String getLiveCollabWsUrl() {
    // Use the connection wsUrl if the user is using an external server
    if(fLiveCollabService.getDistantServer() != null) {
      return fLiveCollabService.getServerWsUrl();
    }
    
    // Use the user defined connection 
    String vConnectUrl =  fLiveCollabService.getServerConnectUrl();
    if(vConnectUrl != null && vConnectUrl.length() > 0) {
      return vConnectUrl;
    }
    
    String vProtocol = fParamSecure ? "wss" : "ws";
    int vPort =  fParamPort != -1 ? fParamPort : fLiveCollabService.getServerPort();
    return vProtocol + "://" + fParamHost + ":" +  vPort + "/ws";
  }
  
  public String getConnectResponseToken() {
    return fConnectResponseToken;
  }
  
  public void setParamClientId(String pClientId) {
    fParamClientId = pClientId;
  }
  
  public void setParamSecure(boolean pSecure) {
    fParamSecure = pSecure;
  }
  
  public void setParamHost(String pHost) {
    fParamHost = pHost;
  }

  public void setParamProxyPort(int pPort) {
    fParamPort = pPort;
  }
}
