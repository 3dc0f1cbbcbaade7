/*
 * Keeps one socket between this service and a NodeJS collaboration server and exchanges JSON
 * objects over it in both directions. The server is either started here as a child process or
 * reached at a configured host:port. xServerConnect opens the socket and starts a daemon
 * LiveCollabMessagesHandler thread that reads incoming objects: it records the websocket URL from
 * "context", raises the ack flag on "ack", and answers "checkPerm" through CheckPerm.
 * connectRequest sends a "newClient" message and waits on the handler's monitor for that flag.
 * Request threads and the handler thread both write, so each write holds the
 * fLiveCollabMessageWriter lock.
 */
package eu.velvevo.wsp.service.liveCollab;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserRolable;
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
  private static final Integer DEFAULT_SERVER_PORT = 8120;
  /**
   * Configuration values, each read on demand by its getter below; every getter catches any
   * exception and returns null, false or the default port instead, so none of these has to be set.
   */
  protected IServiceData fScriptPath;
  protected IServiceData fDistantServer;
  protected IServiceData fServerScriptPath;
  protected IServiceData fServerPort;
  protected IServiceData fServerConnectUrl;
  protected IServiceData fServerLogPath;
  protected IServiceData fServerLogDebug;
  protected IServiceData fNodeJsExePath;
  protected IServiceData fNodeJsLibPath;
  protected IServiceData fNodeJsDebugMode;
  protected final Object fLiveCollabConnectLock = new Object();
  /**
   * Replaced on each xServerConnect; the handler thread keeps its own reference to the socket it
   * was created for.
   */
  protected Socket fLiveCollabConnection;
  protected OutputStreamWriter fLiveCollabMessageWriter;
  /**
   * Also the monitor on which connecting and requesting threads wait for the handler's
   * notifications.
   */
  protected LiveCollabMessagesHandler fLiveCollabMessageHandler;
  /**
   * Set by the handler from a "context" message and cleared on each connect; for a distant server
   * it is the URL handed to clients.
   */
  protected String fLiveCollabWsUrl;
  /**
   * Written by the handler thread on "ack" and cleared before each wait for a new acknowledgement.
   */
  protected boolean fLiveCollabAck;

  static {
    // Reading these interface constants initializes SvcLiveCollabPermReg, so the three permissions
    // are registered with PermissionMgr.GLOBAL when this class loads.
    SvcLiveCollabPermReg.OBSERVE.getName();
    SvcLiveCollabPermReg.DIALOG.getName();
    SvcLiveCollabPermReg.ADMIN.getName();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiveCollabDialog(this);
  }

  /**
   * Se connecte au serveur LiveCollab et ouvre une nouvelle session client. Le serveur est lancé si besoin.
   *
   * @return Le token identifiant le client.
   */
  public synchronized String connectRequest(String pAccount, String pParamClientId) throws Exception {
    // With no socket yet, a failed first connection ends the request with null.
    if (fLiveCollabConnection == null && !xServerConnect()) {
      return null;
    }
    if (fLiveCollabConnection != null) {
      // Only a local server is restarted here; the result of xServerConnect is not used, and the
      // check below decides whether the request goes on.
      if (fLiveCollabConnection.isClosed() && getDistantServer() == null) {
        xServerConnect();
      }
      if (!fLiveCollabConnection.isConnected() || fLiveCollabConnection.isClosed()) {
        LogMgr.publishException("Unable to connect to the NodeJS server");
        return null;
      }
    }
    String vToken = UUID.randomUUID().toString();
    Map<String, Object> vMessage = new HashMap<>();
    vMessage.put("type", "newClient");
    vMessage.put("account", pAccount);
    vMessage.put("clientId", pParamClientId);
    vMessage.put("timestamp", new Date().getTime());
    vMessage.put("token", vToken);
    final IJsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
    // The flag is cleared under the handler's monitor before writing, so a later ack is either
    // seen by the loop test or wakes the wait: the handler's notify needs this monitor, and wait
    // releases it.
    synchronized (fLiveCollabMessageHandler) {
      fLiveCollabAck = false;
      // Nested writer lock, shared with CheckPerm replies written from the handler thread, keeps
      // JSON objects from interleaving on the stream.
      synchronized (fLiveCollabMessageWriter) {
        vSerializer.val(vMessage);
        fLiveCollabMessageWriter.flush();
      }
      try {
        // Waits until the ack arrives or 1 s has passed. Only an ack received by then makes the
        // token valid.
        long vEnd = System.currentTimeMillis() + 1000;
        long vLeft;
        // A notify for another message type, say at 300 ms, only restarts the loop with about 700
        // ms left.
        while (!fLiveCollabAck && (vLeft = vEnd - System.currentTimeMillis()) > 0) {
          fLiveCollabMessageHandler.wait(vLeft);
        }
      } catch (Exception e) {
        // On an interrupted wait the token is dropped, so the result is null whatever the flag
        // holds.
        LogMgr.publishException(e, "LiveCollab acknoledgement connection failed.");
        vToken = null;
      }
      return fLiveCollabAck ? vToken : null;
    }
  }

  synchronized void reconnectServer() throws Exception {
    // Marking the handler stopped first keeps the read failure caused by close from being logged
    // as an error.
    if (fLiveCollabConnection != null && fLiveCollabConnection.isConnected()) {
      fLiveCollabMessageHandler.stopped();
      fLiveCollabConnection.close();
    }
    xServerConnect();
  }

  /**
   * Starts the server as a child process and returns the socket it opens back to this JVM. Port 0
   * lets the system pick a free listening port, passed as --systemClientPort, while --port is the
   * port for the server's own clients; e.g. [node, server.js, --port, 8120, --systemClientPort,
   * 50123].
   */
  public synchronized Socket xStartLocalServer() throws Exception {
    ServerSocket vServerSocket = new ServerSocket(0);
    ArrayList<String> vArgs = new ArrayList<>();
    vArgs.add(getNodeJsExePath());
    if (getNodeJsDebugMode()) {
      vArgs.add("--debug");
    }
    vArgs.add(getServerScriptPath());
    vArgs.add("--port");
    vArgs.add(String.valueOf(getServerPort()));
    vArgs.add("--systemClientPort");
    vArgs.add(String.valueOf(vServerSocket.getLocalPort()));
    String vConnectUrl = getServerConnectUrl();
    if (vConnectUrl != null && vConnectUrl.length() > 0) {
      vArgs.add("--connectUrl");
      vArgs.add(vConnectUrl);
    }
    if (getServerLogDebug()) {
      vArgs.add("--logDebug");
      vArgs.add("true");
    }
    String vLogPath = getServerLogPath();
    if (vLogPath != null) {
      vArgs.add("--logPath");
      // Resolved against this JVM's working directory before the child is started in the script's
      // directory, where a relative path would point elsewhere.
      vArgs.add(new File(vLogPath).getCanonicalPath());
    }

    ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
    // The server's stderr is merged into stdout, and both go to this JVM's own output.
    vProcessBuilder.redirectErrorStream(true);
    vProcessBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
    String vNodeLibPath = getNodeJsLibPath();
    if (vNodeLibPath != null) {
      vProcessBuilder.environment().put("NODE_PATH", vNodeLibPath);
    }
    File vServerScriptFile = new File(getServerScriptPath());
    // The server runs in the directory holding its script.
    vProcessBuilder.directory(vServerScriptFile.getParentFile());
    LogMgr.publishTrace(
        "Starting local collab server with command: " + vArgs.toString() + (vNodeLibPath != null ? " and NODE_PATH=" + vNodeLibPath : ""), ILogMsg.LogType.Info);
    Process vProcess = vProcessBuilder.start();
    // The child has 2 s to connect back; past that, accept throws SocketTimeoutException.
    vServerSocket.setSoTimeout(2000);
    Socket vConnection;
    try {
      vConnection = vServerSocket.accept();
    } catch (Exception e) {
      // A process that never connects back is stopped, so a retry does not leave it running.
      vProcess.destroy();
      throw e;
    }
    return vConnection;
  }

  /**
   * Opens a new socket and handler and waits up to 1 s for the first message. Returns true only
   * when the expected answer arrived, and returns false after logging on any exception.
   */
  public synchronized boolean xServerConnect() throws Exception {
    try {
      String vDistantServer = getDistantServer();
      if (vDistantServer != null) {
        // "host:9000" gives host "host" and port 9000.
        String[] vHostPort = vDistantServer.split(":");
        fLiveCollabConnection = new Socket(vHostPort[0], Integer.valueOf(vHostPort[1]));
      } else {
        fLiveCollabConnection = xStartLocalServer();
      }
      fLiveCollabMessageWriter = new OutputStreamWriter(fLiveCollabConnection.getOutputStream());
      // Reset so answers from the previous connection are not taken as answers from this one.
      fLiveCollabWsUrl = null;
      fLiveCollabAck = false;
      fLiveCollabMessageHandler = new LiveCollabMessagesHandler(new InputStreamReader(fLiveCollabConnection.getInputStream(), "UTF-8"),
          getRepository(null));
      synchronized (fLiveCollabMessageHandler) {
        // Returns after the first handled message, whatever its type, or after 1 s.
        fLiveCollabMessageHandler.wait(1000);
      }
      // A local server must have acknowledged; a distant one must have sent its websocket URL in a
      // "context" message.
      return vDistantServer == null ? fLiveCollabAck : fLiveCollabWsUrl != null;
    } catch (Exception e) {
      LogMgr.publishException(e, "Fail to connect to the NodeJS server");
      return false;
    }
  }

  @Override
  public void unloadService() throws Exception {
    // Marked stopped before closing so the resulting socket error is not logged.
    if (fLiveCollabMessageHandler != null) {
      fLiveCollabMessageHandler.stopped();
    }
    if (fLiveCollabConnection != null) {
      fLiveCollabConnection.close();
    }
  }

  public String getServerWsUrl() {
    return fLiveCollabWsUrl;
  }


  public String getDistantServer() {
    try {
      // An empty value, like a missing one, gives null, which selects a local server.
      String vDistantServer = fDistantServer.getString(null, null, null);
      return vDistantServer.length() > 0 ? vDistantServer : null;
    } catch (Exception e) {
      return null;
    }
  }

  public void setDistantServer(IServiceData pDistantServer) {
    this.fDistantServer = pDistantServer;
  }

  public String getServerScriptPath() {
    try {
      return SystemPropsParser.replaceProps(fServerScriptPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setServerScriptPath(IServiceData pServerScriptPath) {
    this.fServerScriptPath = pServerScriptPath;
  }

  public int getServerPort() {
    try {
      // A non-numeric value such as "abc" or a missing field falls back to 8120.
      return Integer.valueOf(fServerPort.getString(null, null, null));
    } catch (Exception e) {
      return DEFAULT_SERVER_PORT;
    }
  }

  public void setServerPort(IServiceData pServerPort) {
    this.fServerPort = pServerPort;
  }

  public String getServerConnectUrl() {
    try {
      return fServerConnectUrl.getString(null, null, null);
    } catch (Exception e) {
      return null;
    }
  }

  public void setServerConnectUrl(IServiceData pServerConnectUrl) {
    this.fServerConnectUrl = pServerConnectUrl;
  }

  public String getServerLogPath() {
    try {
      return SystemPropsParser.replaceProps(fServerLogPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setServerLogPath(IServiceData pServerLogPath) {
    this.fServerLogPath = pServerLogPath;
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
      // Only the exact string "true" enables it; "TRUE" gives false.
      return fServerLogDebug.getString(null, null, null).equals("true");
    } catch (Exception e) {
      return false;
    }
  }

  public void setServerLogDebug(IServiceData pServerLogDebug) {
    this.fServerLogDebug = pServerLogDebug;
  }

  public void setNodeJsExePath(IServiceData pNodeExePath) {
    this.fNodeJsExePath = pNodeExePath;
  }

  public String getNodeJsLibPath() {
    try {
      return SystemPropsParser.replaceProps(fNodeJsLibPath.getString(null, null, null));
    } catch (Exception e) {
      return null;
    }
  }

  public void setNodeJsLibPath(IServiceData pNodeLibPath) {
    this.fNodeJsLibPath = pNodeLibPath;
  }

  public boolean getNodeJsDebugMode() {
    try {
      return fNodeJsDebugMode.getString(null, null, null).equals("true");
    } catch (Exception e) {
      return false;
    }
  }

  public void setNodeDebugMode(IServiceData pNodeDebugMode) {
    this.fNodeJsDebugMode = pNodeDebugMode;
  }

  /**
   * Reads the server stream until it ends. Its constructor starts the thread, so reading begins as
   * soon as it is created.
   */
  class LiveCollabMessagesHandler extends Thread {
    protected Reader fReader;
    protected IRepository fRepository;
    protected boolean fStopped;
    /**
     * Initialized after super() and before the constructor body, so it captures the socket
     * xServerConnect has just set and still closes that one after a later reconnect replaces the
     * outer field.
     */
    protected Socket fSocket = fLiveCollabConnection;

    LiveCollabMessagesHandler(Reader pReader, IRepository pRepository) {
      super(LiveCollabMessagesHandler.class.getSimpleName());
      this.fReader = pReader;
      this.fRepository = pRepository;
      // As a daemon thread it does not keep the JVM alive.
      setDaemon(true);
      start();
    }

    @Override
    public void run() {
      try {
        BufferedReader vBufReader = new BufferedReader(fReader);
        int c;
        StringBuffer vBuffer = new StringBuffer();
        JsonParser vParser = new JsonParser();
        while ((c = vBufReader.read()) != -1) {
          vBuffer.append((char) c);
          // Each closing brace is taken as the end of a JSON message.
          if (c == '}') {
            Map<String, Object> vMessage = null;
            try {
              // The whole buffer, from the previous cut up to this brace, is parsed as one object.
              vMessage = (Map<String, Object>) vParser.parseValue(vBuffer);
              String vType = (String) vMessage.get("type");
              if (vType.equals("context")) {
                fLiveCollabWsUrl = (String) vMessage.get("wsUrl");
              } else if (vType.equals("checkPerm")) {
                ISvcExecutor vExecutor = (ISvcExecutor) fRepository.getUniverse().getService("executor");
                // Runs on this thread inside the executor's session context, so later messages are
                // not read until the reply is written.
                vExecutor.wrapSessionContext(new CheckPerm(vMessage, fRepository)).run();
              } else if (vType.equals("ack")) {
                fLiveCollabAck = true;
              }
              synchronized (this) {
                // Every handled message notifies, not only "ack"; each waiter tests its own
                // condition.
                notify();
              }
            } catch (Exception e) {
              LogMgr.publishException(e, "Fail to read the live collab message: " + vBuffer.toString());
            } finally {
              // Cleared after every attempt, so text that fails to parse is dropped rather than
              // kept for the next brace.
              vBuffer.setLength(0);
            }
          }
        }
      } catch (SocketException e) {
        // A SocketException after stopped() comes from a deliberate close and is not logged.
        if (!fStopped) {
          LogMgr.publishException(e, "Fail to read the live collab socket.");
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to read the NodeJs process message.");
      } finally {
        try {
          // When the stream ends or fails, the connection of this handler is closed. connectRequest
          // then sees isClosed(), and in local mode restarts the server.
          fSocket.close();
        } catch (Exception e) {

        }
      }
    }

    /**
     * Only silences the error log; the thread ends when its socket is closed.
     */
    public void stopped() {
      fStopped = true;
    }
  }

  /**
   * Answers a "checkPerm" message with a "hasPerm" message carrying the same perm, clientId and
   * wspCd. It runs as the named account and clears the thread user in all cases.
   */
  class CheckPerm implements Runnable {
    protected Map<String, Object> fMessage;
    protected IRepository fRepository;

    public CheckPerm(Map<String, Object> pMessage, IRepository pRepository) {
      this.fMessage = pMessage;
      this.fRepository = pRepository;
    }

    @Override
    public void run() {
      final IPermission vPerm = PermissionMgr.GLOBAL.getIfExist((String) fMessage.get("perm"));
      final String vAccount = (String) fMessage.get("account");
      final String vClientId = (String) fMessage.get("clientId");
      final String vWspCd = fMessage.containsKey("wspCd") ? (String) fMessage.get("wspCd") : null;
      try {
        IUser vUser = fRepository.getUniverse().getUser(vAccount);
        ThreadUser.setUser(vUser);
        // Without enhanced security every permission is granted.
        Boolean vHasPerm = true;
        if (ScSecurity.isEnhancedSecurity()) {
          RolesSet vRoles;
          if (vWspCd != null && vWspCd.length() > 0) {
            IHWorkspace vWorkspace = fRepository.getWsp(vWspCd, true);
            // With a workspace code, roles come from the workspace root node (uri "") and are
            // checked against its extension points.
            vRoles = SrcFeatureRoles.getRoles(vWorkspace.findNodeByUri(""));
            vHasPerm = vWorkspace.getExtPoints().hasPermission(vPerm, vRoles);
          } else {
            IWUnivers vUnivers = fRepository.getUniverse();
            IUserRolable vUserRolable = (IUserRolable) vUser;
            vRoles = vUserRolable.overrideRoles(null);
            vHasPerm = vUnivers.getExtPoints().hasPermission(vPerm, vRoles);
          }
          // Null means the permission is not configured for these roles; it is reported as false
          // below.
          if (vHasPerm == null) {
            LogMgr.publishTrace("Permission '%s' not configured for roles : %s", ILogMsg.LogType.Warning, vPerm, vRoles);
          }
        }

        Map<String, Object> vHasPermMessage = new HashMap<>();
        vHasPermMessage.put("type", "hasPerm");
        vHasPermMessage.put("perm", vPerm.getName());
        vHasPermMessage.put("clientId", vClientId);
        vHasPermMessage.put("wspCd", vWspCd);
        vHasPermMessage.put("value", vHasPerm != null && vHasPerm);
        final IJsonSerializer vSerializer = new JsonSerializer(fLiveCollabMessageWriter);
        synchronized (fLiveCollabMessageWriter) {
          vSerializer.val(vHasPermMessage);
          fLiveCollabMessageWriter.flush();
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Fail to check the permission for the workspace: " + vWspCd);
      } finally {
        ThreadUser.setUser(null);
      }
    }
  }
}
