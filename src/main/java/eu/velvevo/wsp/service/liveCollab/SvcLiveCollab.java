/*
 * Links the workspace service to a NodeJS collaboration server over one TCP socket, either by
 * dialling a configured host:port or by starting a local node process that connects back to an
 * ephemeral server socket. xServerConnect sets up the socket, a shared writer and a
 * LiveCollabMessagesHandler thread; connectRequest then sends newClient messages and waits on the
 * handler's monitor for an ack. The handler thread parses incoming JSON objects, keeps the
 * websocket URL from context messages, raises the ack flag and answers checkPerm messages through
 * CheckPerm, which writes hasPerm replies on the same writer. Settings come from IServiceData
 * fields, and each getter falls back to a default when its value is unreadable.
 */
package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SvcLiveCollab extends SvcWspBase {

  /**
   * Used by getServerPort when the serverPort value is unset or not an integer.
   */
  private static final Integer DEFAULT_SERVER_PORT = 8120;

  protected IServiceData fScriptPath;
  
  // distantServer is optional, if not used serverScriptPath is use to start the server from the jvm
  // format: IP/URL:PORT
  protected IServiceData fDistantServer;
  /**
   * Path of the node entry script; it is the script argument of the command, and its parent
   * directory becomes the process working directory.
   */
  protected IServiceData fServerScriptPath;
  /**
   * Passed to the node process as --port and used by the dialog to build the default ws URL.
   */
  protected IServiceData fServerPort;
  /**
   * When non-empty, passed to node as --connectUrl and returned as-is by the dialog instead of a
   * built URL.
   */
  protected IServiceData fServerConnectUrl;
  protected IServiceData fServerLogPath;
  protected IServiceData fServerLogDebug;
  protected IServiceData fNodeJsExePath;
  /**
   * Exported to the node process as the NODE_PATH environment variable.
   */
  protected IServiceData fNodeJsLibPath;
  protected IServiceData fNodeJsDebugMode;
  
  protected final Object fLiveCollabConnectLock = new Object();
  /**
   * Replaced on each xServerConnect; connectRequest reads it to decide whether a reconnect is
   * needed.
   */
  protected Socket  fLiveCollabConnection;
  /**
   * Shared by connectRequest and CheckPerm, which runs on the handler thread; every write is
   * synchronized on this writer so two JSON objects never interleave.
   */
  protected OutputStreamWriter fLiveCollabMessageWriter;
  /**
   * Its monitor is the wait/notify channel between callers and the reader thread, which notifies
   * after every parsed message.
   */
  protected LiveCollabMessagesHandler fLiveCollabMessageHandler;
  /**
   * Set only by a context message and reset to null on each connect.
   */
  protected String fLiveCollabWsUrl;
  /**
   * Set by the handler thread on an ack message and cleared before each wait for one.
   */
  protected boolean fLiveCollabAck;

  // Make sure the service permissions are registered
  static {
    // Reading any constant initializes the interface, which creates all its permissions in
    // PermissionMgr.GLOBAL before CheckPerm looks them up by name with getIfExist.
    SvcLiveCollab_Perms.observe.getName();
    SvcLiveCollab_Perms.dialog.getName();
    SvcLiveCollab_Perms.admin.getName();
    SvcLiveCollab_Perms.admin_wsp.getName();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiveCollabDialog(this);
  }
  
  /**
   * The connexion request uses the output stream of the service connection to send the request and its input stream to receive the request status
   * @return the token identifying the new client or null if the connexion fails
   * @throws Exception
   */
  public synchronized String connectRequest(String pAccount, String pParamClientId) throws Exception {
    // Open new connection if needed during the server initialization
    if(fLiveCollabConnection == null && !xServerConnect()) {
      // A first connect that fails yields null, and no message is sent.
      return null;
    }
    
    // Reconnect to the server in case of lost connection
    if(fLiveCollabConnection != null) {
      // Only a local server is restarted automatically; a closed socket to a distant server is not
      // reopened here and falls to the check below.
      if (fLiveCollabConnection.isClosed() && getDistantServer() == null) xServerConnect();
      
      // Check the connection again
      if (!fLiveCollabConnection.isConnected() || fLiveCollabConnection.isClosed()) {
        // Reached for a distant server whose socket has closed, or when the local restart did not
        // produce an open socket.
        LogMgr.publishException("Unable to connect to the NodeJS server");
        return null;
      }
    }
    
    // Create the token that will identify this connection
    String vToken = UUID.randomUUID().toString();
        
    // Send the new client connexion to the LiveCollab server 
    Map<String, Object> vMessage = new HashMap<String, Object>();
    // The message carries the caller's account and client id, the send time in epoch milliseconds,
    // and the fresh token the server ties to this client.
    vMessage.put("type", "newClient");
    vMessage.put("account", pAccount);
    vMessage.put("clientId", pParamClientId);
    vMessage.put("timestamp", new Date().getTime());
    vMessage.put("token", vToken);  
    IJsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
    // Holding the handler's monitor while sending keeps the handler from running its notify until
    // wait releases the monitor; the flag is cleared first so an ack from an earlier request is
    // not taken for this one.
    synchronized (fLiveCollabMessageHandler) {
      fLiveCollabAck = false;
      // Locked because CheckPerm writes hasPerm replies on the same writer from the handler
      // thread.
      synchronized (fLiveCollabMessageWriter) {
        vSerializer.val(vMessage);
        fLiveCollabMessageWriter.flush();
      }
      
      try {
        // Waits until the ack arrives or 1000 ms have passed; the flag decides the result.
        long vEnd = System.currentTimeMillis() + 1000;
        // The handler notifies after every message, not only after an ack, so the wait is repeated
        // with the time left: a context message arriving at 300 ms leaves 700 ms of waiting.
        long vLeft;
        while (!fLiveCollabAck && (vLeft = vEnd - System.currentTimeMillis()) > 0) {
          fLiveCollabMessageHandler.wait(vLeft);
        }
      } catch (Exception e) {
        // An interrupted wait lands here; vToken becomes null, so null is returned.
        LogMgr.publishException(e, "LiveCollab acknoledgement connection failed.");
        vToken = null;
      }
      // If no ack arrived within the second, the token is dropped and null is returned.
      return fLiveCollabAck ? vToken : null;
    }
  }
  
  /**
   * Marking the handler stopped before closing the socket keeps the SocketException the handler
   * then gets from being logged as an error; xServerConnect then replaces the socket, writer and
   * handler whether or not a connection was open.
   */
  synchronized void reconnectServer() throws Exception {
    if(fLiveCollabConnection != null && fLiveCollabConnection.isConnected()) { // Force the server reset if the connection is already opened  
      
      // Close message handler thread  
      fLiveCollabMessageHandler.stopped();
      // Quit server and close connection  
      fLiveCollabConnection.close();
    
    }
    
    // Connect to the server
    xServerConnect();
  }
  
  /**
   * Port 0 lets the system pick a free port; node is told this port through --systemClientPort and
   * must connect back to it.
   */
  public synchronized Socket xStartLocalServer() throws Exception {
    // Create the local server socket to retrieve the NodeJS server connection
    ServerSocket vServerSocket = new ServerSocket(0);
        
    // Prepare the startup command line
    ArrayList<String> vArgs = new ArrayList<String>();  
    
    // Node JS executable
    vArgs.add(getNodeJsExePath());
    
    // --debug is placed before the script so that node itself takes it, not the script.
    if (getNodeJsDebugMode())  vArgs.add("--debug");
    
    // NodeJS script main entry
    vArgs.add(getServerScriptPath());
    
    // Optional parameters
    vArgs.add("--port");
    // With the default port the command reads: exe [--debug] script --port 8120 --systemClientPort
    // <accept port>, followed by the optional pairs below.
    vArgs.add(String.valueOf(getServerPort()));
    
    // LiveCollab client connect information parameters
    vArgs.add("--systemClientPort");
    vArgs.add(String.valueOf(vServerSocket.getLocalPort()));
    
    String vConnectUrl = getServerConnectUrl();
    // An empty connect URL counts as unset.
    if(vConnectUrl != null && vConnectUrl.length() > 0) {
      vArgs.add("--connectUrl");
      vArgs.add(vConnectUrl);    
    } 
    
    if(getServerLogDebug()) {
      vArgs.add("--logDebug");
      vArgs.add("true");    
    }
    
    String vLogPath = getServerLogPath();
    if(vLogPath != null) {
      vArgs.add("--logPath");
      // Canonicalized here because node runs in the script's directory, where a relative path
      // would otherwise be resolved instead of against the JVM's working directory.
      vArgs.add(new File(vLogPath).getCanonicalPath());    
    } 
       
    // Create the process object from the command with the given parameters
    ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
    // stderr is merged into stdout and both go to the JVM's own output, so no pipe is left for the
    // JVM to drain.
    vProcessBuilder.redirectErrorStream(true);
    vProcessBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
    
    // Node libraries for globals modules
    String vNodeLibPath = getNodeJsLibPath();  
    if(vNodeLibPath != null) {
      vProcessBuilder.environment().put("NODE_PATH", vNodeLibPath);
    }    
    
    // Set the path of the owner script as the working directory
    File vServerScriptFile = new File(getServerScriptPath());
    // A script path without a parent yields null, which keeps the JVM's current directory.
    vProcessBuilder.directory(vServerScriptFile.getParentFile());
    
    LogMgr.publishTrace("Starting local collab server with command: " + vArgs.toString() + (vNodeLibPath != null ? " and NODE_PATH=" + vNodeLibPath : ""), ILogMsg.LogType.Info);
    
    // Start the process from the builder object
    Process vProcess = vProcessBuilder.start();
    
    // Wait for the message handler startup for 2 secondes
    vServerSocket.setSoTimeout(2000);
    
    Socket vConnection;
    try {
      // accept throws SocketTimeoutException if node has not connected back within the two seconds
      // set above.
      vConnection = vServerSocket.accept();
    } catch (Exception e) {
      // A process that never connects back is stopped, so a retry does not leave it running.
      vProcess.destroy();
      throw e;
    }
    
    return vConnection;
  }
  
  /**
   * Any failure, such as a bad port, a refused connection or an accept timeout, is logged and
   * yields false rather than an exception.
   */
  public synchronized boolean xServerConnect() throws Exception {
    try {
      String vDistantServer = getDistantServer();
      
      if(vDistantServer != null) {
        // Connect to a distant server 
        String[] vHostPort = vDistantServer.split(":");
        // Expects exactly host:port, so a value ending in :8120 gives port 8120; a value without a
        // colon throws and ends in the catch below.
        fLiveCollabConnection = new Socket(vHostPort[0], Integer.valueOf(vHostPort[1]));
      } else {
        fLiveCollabConnection = xStartLocalServer();
      }
      
      fLiveCollabMessageWriter = new OutputStreamWriter(fLiveCollabConnection.getOutputStream());
      // Cleared before the new handler thread starts, so a URL or ack from the previous connection
      // is not taken as a reply on this one.
      fLiveCollabWsUrl = null;
      fLiveCollabAck = false;   
      // The handler starts its thread in its own constructor and captures the socket just assigned
      // above.
      fLiveCollabMessageHandler = new LiveCollabMessagesHandler(new InputStreamReader(fLiveCollabConnection.getInputStream(), "UTF-8"), getRepository(null));  
      
      synchronized (fLiveCollabMessageHandler) {
        // A single wait of up to one second for the handler's first notify, with no loop.
        fLiveCollabMessageHandler.wait(1000);
      }
      
      // A local node process must send an ack; a distant server counts as connected once a context
      // message has supplied the ws URL.
      return vDistantServer == null ? fLiveCollabAck : fLiveCollabWsUrl != null;
    } catch(Exception e) {  
      LogMgr.publishException(e, "Fail to connect to the NodeJS server");
    }
    return false;
  }
    
  @Override
  public void unloadService() throws Exception {
    // stopped is set first so the handler does not log the socket error caused by the close.
    if(fLiveCollabMessageHandler != null) {
      fLiveCollabMessageHandler.stopped();
    }
    if(fLiveCollabConnection != null) {
      fLiveCollabConnection.close();
    }
  }
  
  public String getServerWsUrl() {
    return fLiveCollabWsUrl;
  }
  
  public String getDistantServer() {
    try {
      String vDistantServer = fDistantServer.getString(null, null, null);
      // An empty string, or any failure such as an unset field, means no distant server, so a
      // local process is used instead.
      return vDistantServer.length() > 0 ? vDistantServer : null;
    } catch (Exception e) {
      return null;
    }
  }
  
  public void setDistantServer(IServiceData pDistantServer) {
    fDistantServer = pDistantServer;
  }

  public String getServerScriptPath() {
    try {
      return SystemPropsParser.replaceProps(fServerScriptPath.getString(null, null, null));
    } catch (Exception e) {
        return null;
    }
  }
  
  public void setServerScriptPath(IServiceData pServerScriptPath) {
    fServerScriptPath = pServerScriptPath;
  }
  
  public int getServerPort() {
    try {
      // Non-numeric or missing values fall back to 8120.
      return Integer.valueOf(fServerPort.getString(null, null, null));
    } catch (Exception e) {
        return DEFAULT_SERVER_PORT;
    }
  }
  
  public void setServerPort(IServiceData pServerPort) {
    fServerPort = pServerPort;
  }

  public String getServerConnectUrl() {
    try {
      return fServerConnectUrl.getString(null, null, null);
    } catch (Exception e) {
        return null;
    }
  }
  
  public void setServerConnectUrl(IServiceData pServerConnectUrl) {
    fServerConnectUrl = pServerConnectUrl;
  }
  
  public String getServerLogPath() {
    try {
      return SystemPropsParser.replaceProps(fServerLogPath.getString(null, null, null));
    } catch (Exception e) {
        return null;
    }
  }
  
  public void setServerLogPath(IServiceData pServerLogPath) {
    fServerLogPath = pServerLogPath;
  }
  
  public String getNodeJsExePath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsExePath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }
  
  
  public boolean getServerLogDebug() {
    try {
      // Only the exact string true enables it; True or TRUE do not.
      return fServerLogDebug.getString(null, null, null).equals("true");
    } catch (Exception e) {
        return false;
    }
  }
  
  public void setServerLogDebug(IServiceData pServerLogDebug) {
    fServerLogDebug = pServerLogDebug;
  }
  
  public void setNodeJsExePath(IServiceData pNodeExePath) {
    fNodeJsExePath = pNodeExePath;
  }
  
  public String getNodeJsLibPath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsLibPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }
  
  public void setNodeJsLibPath(IServiceData pNodeLibPath) {
    fNodeJsLibPath = pNodeLibPath;
  }
  
  public boolean getNodeJsDebugMode() {
    try {
      return fNodeJsDebugMode.getString(null, null, null).equals("true");
    } catch (Exception e) {
      return false;
    }
  }
  
  public void setNodeDebugMode(IServiceData pNodeDebugMode) {
    fNodeJsDebugMode = pNodeDebugMode;
  }
  
  class LiveCollabMessagesHandler extends Thread {
    protected Reader fReader;
    protected IRepository fRepository;
    protected boolean fStopped;
    /**
     * Initialized from the outer field at construction, so each handler closes the socket it was
     * created for, even after xServerConnect replaces the outer field.
     */
    protected Socket fSocket = fLiveCollabConnection;
    
    LiveCollabMessagesHandler(Reader pReader, IRepository pRepository) {
      super(LiveCollabMessagesHandler.class.getSimpleName());
      fReader = pReader;
      fRepository = pRepository;
      // Daemon, so a blocked read cannot keep the JVM alive.
      setDaemon(true);
      start();
    }
    
    @Override
    public void run() {
      
      try {
        BufferedReader vBufReader = new BufferedReader(fReader);
        StringBuffer vBuffer = new StringBuffer();
        JsonParser vParser = new JsonParser();
        int c;
          
        // Reads one char at a time, and each '}' triggers a parse of everything buffered since the
        // last one, so a message must be an object whose first '}' closes it.
        while ((c = vBufReader.read()) !=  -1) {
          vBuffer.append((char) c);
          // New message detected
          if(c ==  '}') {
            Map<String, Object> vMessage = null;
            try {
              vMessage = (Map<String, Object>)vParser.parseValue(vBuffer);
              String vType = (String)vMessage.get("type");
              // A context message stores the ws URL, a checkPerm message is answered synchronously
              // on this thread, and an ack sets the flag connectRequest waits on; other types are
              // ignored but still notify.
              if (vType.equals("context")) {
                fLiveCollabWsUrl = (String)vMessage.get("wsUrl");
              } else if (vType.equals("checkPerm")){
                // Run the permission check within a session context
                ISvcExecutor vExecutor = (ISvcExecutor)fRepository.getUniverse().getService("executor");
                vExecutor.wrapSessionContext(new CheckPerm(vMessage, fRepository)).run();
              }  else if (vType.equals("ack")){
                fLiveCollabAck = true;
              }
              // Notify runs for every parsed message, which is why waiters recheck their own
              // condition.
              synchronized (this)  {
                notify();
              }
            } catch(Exception e) {
              LogMgr.publishException(e, "Fail to read the live collab message: " + vBuffer.toString());
            } finally {
              // Cleared whether or not parsing succeeded, so a malformed chunk is dropped instead
              // of being prepended to later messages.
              vBuffer.setLength(0);
            }
          }
        }
      } catch (SocketException e) { // Ignore the socket error if the connection is already closed (normal on a forced restart)
        if (!fStopped) LogMgr.publishException(e, "Fail to read the live collab socket."); 
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to read the NodeJs process message.");
      } finally {
        // Leaves the socket closed after end of stream or an error, which connectRequest detects
        // in order to restart a local server.
        try { fSocket.close(); } catch (Exception e) {}
      }
    }
    
    public void stopped() {
      fStopped = true;
    }
  }

  class CheckPerm implements Runnable {
    protected Map<String, Object> fMessage;
    protected IRepository fRepository;
    
    public CheckPerm(Map<String, Object> pMessage, IRepository pRepository) {
      fMessage = pMessage;
      fRepository = pRepository;     
    }
    
    @Override
    public void run() {
      // The name must match a permission already created; see the service's static block.
      IPermission vPerm = PermissionMgr.GLOBAL.getIfExist((String)fMessage.get("perm"));
      String vAccount =  (String)fMessage.get("account");
      String vClientId =  (String)fMessage.get("clientId");
      // An absent or empty wspCd selects the universe permission below.
      String vWspCd =  fMessage.containsKey("wspCd") ? (String)fMessage.get("wspCd") : null;
      
      try {
        // Retrieve the specified user
        IUser vUser = fRepository.getUniverse().getUser(vAccount);
        // The user is bound to this handler thread for the check and cleared in finally, so it
        // does not carry over to the next message.
        ThreadUser.setUser(vUser);
        
        // Check permission
        Boolean vHasPerm = Boolean.TRUE;
        // Only checked under enhanced security for users who are not super admin
        if (ScSecurity.isEnhancedSecurity() && !vUser.isSuperAdmin()) {
          if(vWspCd != null && vWspCd.length() > 0) {
            // Workspace permission
            IHWorkspace vWorkspace = fRepository.getWsp(vWspCd, true);
            vHasPerm = vWorkspace.hasPermission(vPerm, null);
          } else {
            // Universe permission
            vHasPerm = fRepository.getUniverse().hasPermission(vPerm);
          }
            
          // An unconfigured permission is reported here but answered as false below.
          if (vHasPerm == null) {
            LogMgr.publishTrace("Permission '%s' not configured for user : %s", ILogMsg.LogType.Warning, vPerm, vAccount);
          }
        }
        
        Map<String, Object> vHasPermMessage = new HashMap<String, Object>();
        vHasPermMessage.put("type", "hasPerm");
        vHasPermMessage.put("perm", vPerm.getName());
        vHasPermMessage.put("clientId", vClientId);
        vHasPermMessage.put("wspCd", vWspCd);
        // Without enhanced security, or for a super admin, this stays TRUE; a null result becomes
        // false.
        vHasPermMessage.put("value", vHasPerm != null && vHasPerm);
        IJsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
        // Same lock as connectRequest, so the reply never interleaves with a newClient message.
        synchronized (fLiveCollabMessageWriter) {
          vSerializer.val(vHasPermMessage);
          fLiveCollabMessageWriter.flush();
        }
      } catch (Exception e) {
        // Any failure is logged, and no hasPerm reply is written for this request.
        LogMgr.publishException(e, "Fail to check the permission '" + fMessage.get("perm") + "' for the workspace: " + vWspCd);
      } finally {
        ThreadUser.setUser(null);
      }
    }
  }

}
