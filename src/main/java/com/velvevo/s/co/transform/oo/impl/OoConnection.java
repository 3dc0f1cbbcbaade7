/*
 * Opens and keeps a UNO connection to an office suite, either over a named pipe or a socket, and
 * can launch the soffice executable itself. Setters fix the mode, address, retry limit and launch
 * options before first use. The context, service manager and loader getters connect lazily when no
 * component context is held. xConnect drops old references, lets xInitServer build
 * fConnectionParams (starting a process when auto-launch is on), retries the connection, then
 * creates a Desktop as the component loader. Pool hooks count reservations and recycle a launched
 * headless process, while disposing clears references when the socket bridge goes away.
 */
package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.oo.HTransformerOo;
import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.co.transform.oo.OoFinder;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.uri.XExternalUriReferenceTranslator;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Random;

public class OoConnection implements IOoConnection, XEventListener {

  protected static final String LOCALHOST = "localhost", LOCALIP = "127.0.0.1";

  protected static final boolean ISMAC, ISWIN;
  protected static final String OSVERSION;
  static {
    // Lower-cased once so the prefix checks below ignore case; ISWIN picks the executable name in
    // xInitServer.
    String vOs = System.getProperty("os.name").toLowerCase();
    ISMAC = vOs.startsWith("mac os x");
    ISWIN = vOs.startsWith("windows");
    OSVERSION = System.getProperty("os.version").toLowerCase();
  }

  /**
   * When true, the launch command is printed one argument per line and the process's standard
   * output goes to System.out.
   */
  public static boolean sDebug = false;

  protected String fHost = LOCALHOST;
  protected int fPort = 8100;
  protected String fPipeName = null;
  protected boolean fAutoLaunch = true;
  protected boolean fAutoKill = false;
  protected boolean fHeadless = false;
  /**
   * Pipe mode is on by default, so a default-constructed connection with auto-launch starts an
   * instance on a randomly named pipe.
   */
  protected boolean fPipeMode = true;
  protected String fProfilePath = null;
  /**
   * Non-positive means unset: xInitServer replaces it with 100 when launching and 1 otherwise,
   * before any retry loop reads it.
   */
  protected int fMaxCnxAttempts = -1;
  protected long fReCheckInterval = 30000;
  protected long fTimeLastFailed = -1;

  protected boolean fDeadConnection = false;

  /**
   * Built by xInitServer on every connect; pipe mode holds a full uno: URL, socket mode only the
   * connector description.
   */
  protected String fConnectionParams = null;

  protected XComponentContext fComponentContext = null;
  protected XMultiComponentFactory fServiceMgr = null;
  protected XComponentLoader fComponentLoader = null;
  /**
   * Only set in socket mode, where this object listens on it so disposing runs when the bridge
   * closes.
   */
  protected XComponent fBridgeComponent;
  protected XExternalUriReferenceTranslator fExternalUriReferenceTranslator;

  protected Process fOoProcess = null;
  /**
   * Raised once per pool reservation and reset to zero on launch and on kill; freedInPool compares
   * it with 5.
   */
  protected int fUsageCount = 0;

  public OoConnection() {
  }

  /**
   * setHost runs last, so socket mode is selected and auto-launch is switched off for a host other
   * than localhost or 127.0.0.1.
   */
  public OoConnection(String pHost, int pPort) {
    setPort(pPort);
    setHost(pHost);
  }

  /**
   * A non-null name switches to pipe mode.
   */
  public OoConnection(String pPipeName) {
    setPipeName(pPipeName);
  }

  public boolean isLocal() {
    // Pipe mode is checked first, so a null fHost left by setPipeMode(true) is never dereferenced
    // here.
    return fPipeMode || fHost.equals(LOCALHOST) || fHost.equals(LOCALIP);
  }

  // IOoConnection interface implementation

  public boolean isAutoLaunch() {
    return fAutoLaunch;
  }

  @Override
  public void setAutoLaunch(boolean pAutoLaunch) {
    fAutoLaunch = pAutoLaunch;
  }

  public boolean isAutoKill() {
    return fAutoKill;
  }

  public void setAutoKill(boolean pAutoKill) {
    fAutoKill = pAutoKill;
  }

  public String getHost() {
    return fHost;
  }

  @Override
  public void setHost(String pHost) {
    // A null host changes neither mode nor auto-launch; calling setAutoLaunch(true) afterwards
    // re-enables launching for a remote host.
    fHost = pHost;
    if (fHost != null) {
      if (!fHost.equals(LOCALHOST) && !fHost.equals(LOCALIP)) {
        fAutoLaunch = false;
      }
      fPipeMode = false;
    }
  }

  public int getMaxCnxAttempts() {
    return fMaxCnxAttempts;
  }

  @Override
  public void setMaxCnxAttempts(int pMaxCnxAttempts) {
    fMaxCnxAttempts = pMaxCnxAttempts;
  }

  public long getReCheckInterval() {
    return fReCheckInterval;
  }

  @Override
  public void setReCheckInterval(long pReCheckInterval) {
    fReCheckInterval = pReCheckInterval;
  }

  public boolean isPipeMode() {
    return fPipeMode;
  }

  @Override
  public void setPipeMode(boolean pPipeMode) {
    fPipeMode = pPipeMode;
    // Each mode clears the other mode's address, so switching back needs the host or pipe name set
    // again.
    if (fPipeMode) {
      fHost = null;
    } else {
      fPipeName = null;
    }
  }

  @Override
  public void setHeadless(boolean pHeadless) {
    fHeadless = pHeadless;
  }

  public int getPort() {
    return fPort;
  }

  @Override
  public void setPort(int pPort) {
    fPort = pPort;
  }

  public String getPipeName() {
    return fPipeName;
  }

  @Override
  public void setPipeName(String pPipeName) {
    fPipeName = pPipeName;
    // A null name keeps the current mode; with auto-launch a random pipe name is then generated at
    // connect time.
    if (fPipeName != null) {
      fPipeMode = true;
    }
  }

  public String getProfilePath() {
    return fProfilePath;
  }

  @Override
  public void setProfilePath(String pProfilePath) {
    fProfilePath = pProfilePath;
  }

  // OpenOffice access methods

  public XComponentContext getComponentContext() throws Exception {
    // Only the context is tested; the service manager and loader are set in the same xConnect
    // call.
    if (fComponentContext == null) {
      xConnect();
    }
    return fComponentContext;
  }

  public XMultiComponentFactory getServiceMgr() throws Exception {
    if (fComponentContext == null) {
      xConnect();
    }
    return fServiceMgr;
  }

  public XComponentLoader getComponentLoader() throws Exception {
    if (fComponentContext == null) {
      xConnect();
    }
    return fComponentLoader;
  }

  public XExternalUriReferenceTranslator getExternalUriReferenceTranslator() throws Exception {
    if (fComponentContext == null) {
      xConnect();
    }
    // Cached until the next xConnect, killConnection or disposing clears it.
    if (fExternalUriReferenceTranslator == null) {
      fExternalUriReferenceTranslator = ExternalUriReferenceTranslator.create(fComponentContext);
    }
    return fExternalUriReferenceTranslator;
  }

  public void checkConnection() throws Exception {
    if (fComponentContext == null) {
      xConnect();
    } else {
      // Probes the remote side by listing desktop components; any failure triggers a full
      // reconnect, which with auto-launch replaces the process.
      try {
        XDesktop vDesktop = UnoRuntime.queryInterface(XDesktop.class, fComponentLoader);
        vDesktop.getComponents().hasElements();
      } catch (Exception e) {
        LogMgr.publishTrace("Reconnection OpenOffice...", ILogMsg.LogType.Info);
        xConnect();
      }
    }
  }

  public Object createService(String pService) throws Exception {
    if (fComponentContext == null) {
      xConnect();
    }
    return fServiceMgr.createInstanceWithContext(pService, fComponentContext);
  }

  // Internal OpenOffice connection management methods

  void reservedInPool() {
    fUsageCount++;
  }

  /**
   * Recycles only a process this object launched headless; after the fifth reservation is freed it
   * is killed, and the next getter restarts it lazily because the context is null.
   */
  void freedInPool() throws Exception {
    if (fAutoLaunch && fHeadless && fOoProcess != null && fUsageCount >= 5) {
      killConnection();
    }
  }

  void killConnection() throws Exception {
    if (fComponentLoader != null) {
      // The desktop is terminated while the bridge is still alive, since the call travels through
      // it; errors are logged so teardown continues.
      try {
        XDesktop vDesktop = UnoRuntime.queryInterface(XDesktop.class, fComponentLoader);
        vDesktop.terminate();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;

    if (fBridgeComponent != null) {
      try {
        fBridgeComponent.dispose();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      fBridgeComponent = null;
    }

    fExternalUriReferenceTranslator = null;

    // Destroying the process also removes it from OoShutdownHook, pairing the registration made at
    // launch.
    if (fOoProcess != null) {
      fOoProcess.destroy();
      fOoProcess = null;
      OoShutdownHook.removeConnectionToShutdown(this);
    }
    fUsageCount = 0;
  }

  protected void xConnect() throws Exception {
    // References are cleared first so a failed connect leaves the object unconnected and the next
    // getter retries.
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fExternalUriReferenceTranslator = null;

    if (fBridgeComponent != null) {
      try {
        fBridgeComponent.dispose();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
    fBridgeComponent = null;
    // Must run before connecting because it produces fConnectionParams and may start the server
    // being connected to.
    xInitServer();

    XComponentContext vLocalContext = Bootstrap.createInitialComponentContext(null);
    fServiceMgr = vLocalContext.getServiceManager();

    // The resolver returns the remote component context directly, so no bridge component or
    // listener is kept in this mode.
    if (fPipeMode) {
      @SuppressWarnings("null")
      XMultiComponentFactory vLocalServiceManager = vLocalContext.getServiceManager();
      if (vLocalServiceManager == null)
      throw new Exception("no initial service manager!");

      XUnoUrlResolver vUrlResolver = UnoUrlResolver.create(vLocalContext);

      int vAttempt = 0;
      for (;;) {
        try {
          fComponentContext = UnoRuntime.queryInterface(XComponentContext.class, vUrlResolver.resolve(fConnectionParams));
        } catch (NoConnectException ex) {
          // Equality is checked after each failure, so with 100 the loop makes 101 tries with a
          // 500 ms pause between them; with 1 it makes two.
          if (vAttempt == fMaxCnxAttempts) {
            setMaxCnxAttempts(1); // Later connection attempts give up after a single try
            throw LogMgr.newException("Connection to server failed : " + fConnectionParams);
          }
          Thread.sleep(500);
          vAttempt++;
          continue;
        }
        break;
      }
      fServiceMgr = fComponentContext.getServiceManager();

    } else {
      // Socket mode builds the connection by hand: connector, then a urp bridge, then the remote
      // service manager and its DefaultContext.
      XConnector vConnector = UnoRuntime.queryInterface(XConnector.class, fServiceMgr.createInstanceWithContext("com.sun.star.connection.Connector",
          vLocalContext));

      int vAttempt = 0;
      for (;;) {
        XConnection vConnection;
        try {
          vConnection = vConnector.connect(fConnectionParams);
        } catch (NoConnectException ex) {
          if (vAttempt == fMaxCnxAttempts) {
            throw LogMgr.newException("Connection to server failed : " + fConnectionParams);
          }
          Thread.sleep(500);
          vAttempt++;
          continue;
        }
        XBridgeFactory vBridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class, fServiceMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory",
            vLocalContext));
        // An empty bridge name and a null instance provider mean this side offers no objects to
        // the remote end.
        XBridge vBridge = vBridgeFactory.createBridge("", "urp", vConnection, null);

        fBridgeComponent = UnoRuntime.queryInterface(XComponent.class, vBridge);
        fBridgeComponent.addEventListener(this);

        fServiceMgr = UnoRuntime.queryInterface(XMultiComponentFactory.class, vBridge.getInstance("StarOffice.ServiceManager"));

        XPropertySet vProperties = UnoRuntime.queryInterface(XPropertySet.class, fServiceMgr);

        fComponentContext = UnoRuntime.queryInterface(XComponentContext.class, vProperties.getPropertyValue("DefaultContext"));
        break;
      }
    }
    // fComponentContext is set by now, so createService does not re-enter xConnect.
    fComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, createService("com.sun.star.frame.Desktop"));
  }

  // Initialisation of OpenOffice server

  protected void xInitServer() throws Exception {
    if (fAutoLaunch) {
      try {
        String vOfficeExePath = OoFinder.getPath() + "/" + (ISWIN ? "soffice.exe" : "soffice");
        File vOfficeExe = new File(vOfficeExePath);
        // Fails before any launch when the executable in the directory from OoFinder cannot be
        // read.
        if (vOfficeExe == null || !vOfficeExe.canRead())
          throw new Exception("no OpenOffice executable found! (searching for '" + vOfficeExePath + "')");
        if (fMaxCnxAttempts <= 0) {
          fMaxCnxAttempts = 100;
        }
        String vCmdOptionPrefix = "--";
        // Versions before 3.4 take single-dash options: 3.3 gives "-headless", 3.4 or 4.x gives
        // "--headless".
        if (HTransformerOo.getOoVersionMaj() == 3 && HTransformerOo.getOoVersionMed() < 4)
          vCmdOptionPrefix = "-";
        String[] vCmdArray;
        if (!fPipeMode) {
          LogMgr.publishTrace("Starting OpenDocument editor in socket mode.", ILogMsg.LogType.Info);
          // Nagle's delay is disabled only for local hosts.
          fConnectionParams = "socket,host=" + fHost + ",port=" + fPort + (isLocal() ? ",tcpNoDelay=1" : "");
          String vServerParams = vCmdOptionPrefix + "accept=socket,host=" + fHost + ",port=" + fPort + ";urp;";
          // Eight fixed slots (executable, six flags, accept string) plus one each for profile and
          // headless; with both set the array has 10 entries.
          vCmdArray = new String[8 + (fProfilePath == null ? 0 : 1) + (fHeadless ? 1 : 0)];
          int vIdx = 0;
          vCmdArray[vIdx++] = vOfficeExe.getPath();
          if (fProfilePath != null)
            vCmdArray[vIdx++] = "-env:UserInstallation=".concat(fProfilePath);
          if (fHeadless)
            vCmdArray[vIdx++] = vCmdOptionPrefix + "headless";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nologo";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nodefault";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "norestore";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nocrashreport";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nolockcheck";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nofirststartwizard";
          vCmdArray[vIdx++] = vServerParams;

        } else {
          LogMgr.publishTrace("Starting OpenDocument editor in pipe mode.", ILogMsg.LogType.Info);
          String vPipeName = fPipeName != null ? fPipeName : "sc" + Long.toString(new Random().nextLong() & 0x7fffffffffffffffL); // Ensures the value is positive
          String vServerParams = vCmdOptionPrefix + "accept=pipe,name=" + vPipeName + ";urp;";
          // The object name StarOffice.ComponentContext makes resolve return the remote context.
          fConnectionParams = "uno:pipe,name=" + vPipeName + ";urp;StarOffice.ComponentContext";
          vCmdArray = new String[8 + (fProfilePath == null ? 0 : 1) + (fHeadless ? 1 : 0)];
          int vIdx = 0;
          vCmdArray[vIdx++] = vOfficeExe.getPath();
          if (fProfilePath != null)
            vCmdArray[vIdx++] = "-env:UserInstallation=".concat(fProfilePath);
          if (fHeadless)
            vCmdArray[vIdx++] = vCmdOptionPrefix + "headless";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nologo";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nodefault";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "norestore";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nocrashreport";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nolockcheck";
          vCmdArray[vIdx++] = vCmdOptionPrefix + "nofirststartwizard";
          vCmdArray[vIdx++] = vServerParams;
        }
        if (sDebug) {
          for (int i = 0; i < vCmdArray.length; i++) {
            System.out.println(vCmdArray[i]);
          }
        }
        // A process left from an earlier launch is destroyed and unregistered before starting
        // another, so only one is owned at a time.
        if (fOoProcess != null) {
          fOoProcess.destroy();
          OoShutdownHook.removeConnectionToShutdown(this);
        }
        fOoProcess = Runtime.getRuntime().exec(vCmdArray);
        OoShutdownHook.addConnectionToShutdown(this);
        if (sDebug) {
          // Standard output goes to ProcessPipeStream and reaches System.out only in debug mode;
          // standard error always goes to System.err.
          ProcessPipeStream.pipeStream(fOoProcess.getInputStream(), System.out);
        } else {
          ProcessPipeStream.pipeStream(fOoProcess.getInputStream());
        }
        ProcessPipeStream.pipeStream(fOoProcess.getErrorStream(), System.err);
        fUsageCount = 0;
      } catch (Exception e) {
        // Any launch failure marks the connection dead before the exception propagates to
        // xConnect.
        fDeadConnection = true;
        throw e;
      }
    } else {
      // Without launching, an unset limit allows one retry, so connection to an external server is
      // tried twice.
      if (fMaxCnxAttempts <= 0) {
        fMaxCnxAttempts = 1;
      }
      if (!fPipeMode) {
        fConnectionParams = "socket,host=" + fHost + ",port=" + fPort + (isLocal() ? ",tcpNoDelay=1" : "");
      } else {
        fConnectionParams = "uno:pipe,name=" + fPipeName + ";urp;StarOffice.ComponentContext";
      }
    }
  }

  @SuppressWarnings("resource")
  static protected void pipe(final InputStream in, final PrintStream out, final String prefix) {
    new Thread("Pipe: " + prefix) {
      @Override
      public void run() {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        try {
          for (;;) {
            String vLine = r.readLine();
            if (vLine == null)
              break;
            out.println(prefix + vLine);
          }
        } catch (IOException e) {
          e.printStackTrace(System.err);
        }
      }
    }.start();
  }

  @Override
  public void disposing(EventObject pEvent) {
    LogMgr.publishTrace("Oo server shutdown.");
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fBridgeComponent = null;
    fExternalUriReferenceTranslator = null;
  }

  @Override
  public String toString() {
    return fPipeMode ? "OoConnection pipe mode : " + fPipeName : "OoConnection socket mode : " + fHost + ":" + fPort;
  }

}
