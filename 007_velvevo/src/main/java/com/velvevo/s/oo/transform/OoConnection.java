/*
 * Manages a UNO connection from Java to an OpenOffice process over a named pipe or a socket, and
 * can launch that process first. The setters pick the endpoint, and each getter calls xConnect
 * whenever no remote context is held yet. xConnect drops and disposes any previous state, then
 * calls xInitServer, which may start soffice and always builds fConnectionParams and the retry
 * count. It then connects with a 500 ms retry loop and fetches the remote service manager, the
 * component context and the Desktop loader. In socket mode this object listens on the bridge, so
 * disposing clears the shared fields and the next access reconnects.
 */
package com.velvevo.s.oo.transform;

import com.velvevo.s.co.transform.oo.HTransformerOo;
import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.fw.log.HLogMgr;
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
import com.sun.star.lib.loader.InstallationFinder;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.uri.XExternalUriReferenceTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Random;

/**
 * Connexion vers un PC OpenOffice.
 * Peut démarrer le serveur si besoin.
 * 
 *
 */
public class OoConnection implements IOoConnection, XEventListener{
  protected static final String LOCALHOST = "localhost";
  protected static final String LOCALIP = "127.0.0.1";
  protected static final boolean ISMAC = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
  protected static final boolean ISWIN = System.getProperty("os.name").toLowerCase().startsWith("windows");
  protected static final String OSVERSION = System.getProperty("os.version").toLowerCase();
  /**
   * When true, xInitServer prints the launch command and copies the child process's stdout and
   * stderr to the console.
   */
  public static boolean sDebug = false;

  protected String fHost = LOCALHOST;
  protected int fPort = 8100;
  protected String fPipeName = null;
  protected boolean fAutoLaunch = true; 
  protected boolean fHeadless = false;
  protected boolean fPipeMode = true;
  protected String fProfilePath = null;
  /**
   * A value of zero or less means xInitServer chooses the count: 60, 120 or 100 when it launches
   * the office, 1 when it does not.
   */
  protected int fMaxCnxAttempts = -1;
  protected long fReCheckInterval = 2 * 60000;
  protected long fTimeLastFailed = -1;

  
  /**
   * Built by xInitServer on each connect; a value starting with "uno:" selects the URL-resolver
   * path in xConnect, anything else is a connector string for the socket path.
   */
  protected String fConnectionParams = null;

  /**
   * A null here means not connected; every getter tests only this field before calling xConnect.
   */
  protected XComponentContext fComponentContext = null;
  protected XMultiComponentFactory fServiceMgr = null;
  protected XComponentLoader fComponentLoader = null;
  
  protected XComponent fBridgeComponent;
  protected XExternalUriReferenceTranslator fExternalUriReferenceTranslator;

  
  /**
   * Leaves pipe mode on with a null pipe name, so with auto-launch a random pipe name is generated
   * at each launch.
   */
  public OoConnection(){
  }
  
  /**
   * Constructeur d'une connexion socket
   * ex OoConnection("localhost", 8100)
   */
  public OoConnection(final String pHost, final int pPort) {
    this.setPort(pPort);
    this.setHost(pHost);
  }
  
  /**
   * Constructeur d'une connexion pipe
   * ex OoConnection("FooBar")
   */
  public OoConnection(final String pPipeName){
    this.setPipeName(pPipeName);
  }
  
  public boolean isAutoLaunch() {
    return fAutoLaunch;
  }
  
  public boolean isLocal(){
    return fPipeMode || fHost.equals(LOCALHOST) || fHost.equals(LOCALIP);
  }

  public void setAutoLaunch(final boolean pAutoLaunch) {
    this.fAutoLaunch = pAutoLaunch;
  }

  public String getHost() {
    return fHost;
  }

  public void setHost(final String pHost) {
    this.fHost = pHost;
    if (fHost != null){
      // Any other host turns auto-launch off, because the office process is only ever started on
      // this machine; a null host leaves both flags unchanged.
      if (!fHost.equals(LOCALHOST) && !fHost.equals(LOCALIP)){
        fAutoLaunch = false;
      }
      fPipeMode = false;
    }
  }

  public int getMaxCnxAttempts() {
    return fMaxCnxAttempts;
  }

  public void setMaxCnxAttempts(final int pMaxCnxAttempts) {
    this.fMaxCnxAttempts = pMaxCnxAttempts;
  }

  public long getReCheckInterval() {
    return fReCheckInterval;
  }

  public void setReCheckInterval(final long pReCheckInterval) {
    this.fReCheckInterval = pReCheckInterval;
  }

  public boolean isPipeMode(){
    return fPipeMode;
  }
  
  public void setPipeMode(final boolean pPipeMode){
    this.fPipeMode = pPipeMode;
    // Clears the endpoint of the other mode, so pipe mode drops the host and socket mode drops the
    // pipe name.
    if (fPipeMode) fHost = null;
    else fPipeName = null;
  }

  public void setHeadless(final boolean pHeadless){
    this.fHeadless = pHeadless;
  }

  public int getPort() {
    return fPort;
  }

  public void setPort(final int pPort) {
    this.fPort = pPort;
  }
  
  public String getPipeName() {
    return fPipeName;
  }
  
  public void setPipeName(final String pPipeName) {
    this.fPipeName = pPipeName;
    // A null name does not switch pipe mode off.
    if (fPipeName != null){
      fPipeMode = true;
    }
  }

  public String getProfilePath() {
    return fProfilePath;
  }

  public void setProfilePath(final String pProfilePath) {
    this.fProfilePath = pProfilePath;
  }

  public XComponentContext getComponentContext() throws Exception {
    if (fComponentContext == null) xConnect();
    return fComponentContext;
  }
  
  public XMultiComponentFactory getServiceMgr() throws Exception {
    if (fComponentContext == null) xConnect();
    return fServiceMgr;
  }

  public XComponentLoader getComponentLoader() throws Exception {
    if (fComponentContext == null) xConnect();
    return fComponentLoader;
  }

  public XExternalUriReferenceTranslator getExternalUriReferenceTranslator() throws Exception {
    if (fComponentContext == null) xConnect();
    // Created once per connection and reset to null by xConnect and disposing.
    if (fExternalUriReferenceTranslator==null) fExternalUriReferenceTranslator = ExternalUriReferenceTranslator.create(fComponentContext);
    return fExternalUriReferenceTranslator;
  }


  public void checkConnection() throws Exception {
    if (fComponentContext == null) {
      xConnect();
    } else {
      try{
        final XDesktop vDesktop = (XDesktop)UnoRuntime.queryInterface(XDesktop.class, fComponentLoader);
        // Cheap round trip through the Desktop; any exception it raises is taken as a dead
        // connection and triggers a full reconnect, which may launch a new office process.
        vDesktop.getComponents().hasElements();
      } catch (final Exception e) {
        HLogMgr.hPublishTrace("Reconnection OpenOffice...");
        xConnect();
      }
    }
  }
  
  public Object createService(final String pService) throws Exception{
    if (fComponentContext == null) xConnect();
    return fServiceMgr.createInstanceWithContext(pService, fComponentContext);
  }
  
  protected void xConnect() throws Exception {
    // Everything is cleared before connecting, so if the connection fails all getters keep seeing
    // a null context and retry on the next call.
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fExternalUriReferenceTranslator = null;
    if (fBridgeComponent != null){
      try{fBridgeComponent.dispose();}
      catch(final Exception e){HLogMgr.hPublishException(e,"");}
    }
    fBridgeComponent = null;
    
    
    // Must run before the checks below, since it sets fConnectionParams and fMaxCnxAttempts.
    xInitServer();

    // Initial component context
    final XComponentContext vLocalContext = Bootstrap.createInitialComponentContext(null);

    // service manager
    fServiceMgr = vLocalContext.getServiceManager();
    
    // Pipe mode
    if (fConnectionParams.startsWith("uno:")) {
      final XMultiComponentFactory vLocalServiceManager = vLocalContext.getServiceManager();
      if (vLocalServiceManager == null) {
        throw new Exception("no initial service manager!");
      }


      // Instantiating an UNO component context from its URL representation
      final XUnoUrlResolver vUrlResolver = UnoUrlResolver.create(vLocalContext);

      // getting the remote context component
      for (int vAttempt=0;true;vAttempt++) {
        try {
          fComponentContext = (XComponentContext)UnoRuntime.queryInterface(// queries the initial object for its main factory interface
              XComponentContext.class,
              vUrlResolver.resolve(fConnectionParams)); // resolves the component context from the office, on a specific pipe
          break;
        } catch (final NoConnectException e) {
          if (vAttempt==fMaxCnxAttempts) {
            // After a failure, later connects keep this value because it is positive, so they give
            // up after two tries instead of waiting for a launch.
            setMaxCnxAttempts(1);
            throw HLogMgr.hNewException("Connection to server failed : "+fConnectionParams);
          }
          Thread.sleep(500);
        }
      }
      
      // The remote service manager replaces the local one set above; createService relies on this.
      fServiceMgr = fComponentContext.getServiceManager(); 
      
      
    } else { // Socket mode
      final XConnector vConnector = (XConnector) UnoRuntime.queryInterface(XConnector.class,
          fServiceMgr.createInstanceWithContext("com.sun.star.connection.Connector", vLocalContext));
      XConnection vConnection;
      for (int vAttempt=0;true;vAttempt++) {
        try {
          // For example "socket,host=localhost,port=8100,tcpNoDelay=1".
          vConnection = vConnector.connect(fConnectionParams);
          break;
        } catch (final NoConnectException e) {
          if (vAttempt==fMaxCnxAttempts) throw HLogMgr.hNewException("Connection to server failed : "+fConnectionParams);
          Thread.sleep(500);
        }
      }
      
      final XBridgeFactory vBridgeFactory = (XBridgeFactory) UnoRuntime.queryInterface(XBridgeFactory.class,
          fServiceMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", vLocalContext));

      // An unnamed bridge over the urp protocol with no local instance provider.
      final XBridge vBridge = vBridgeFactory.createBridge("", "urp", vConnection, null);
      
      fBridgeComponent = (XComponent)UnoRuntime.queryInterface(XComponent.class, vBridge);
      // Lets disposing clear the references when the office side closes the bridge.
      fBridgeComponent.addEventListener(this);

      // Remote service manager and default context
      fServiceMgr = (XMultiComponentFactory) UnoRuntime.queryInterface(XMultiComponentFactory.class, 
          vBridge.getInstance("StarOffice.ServiceManager"));
      final XPropertySet vProperties = (XPropertySet) UnoRuntime.queryInterface(XPropertySet.class, fServiceMgr);
      // The remote default context is read as a property of the remote service manager.
      fComponentContext = (XComponentContext)UnoRuntime.queryInterface(XComponentContext.class,
          vProperties.getPropertyValue("DefaultContext"));
      
    }

    // fComponentContext is set by this point, so createService does not call xConnect again.
    fComponentLoader = (XComponentLoader)UnoRuntime.queryInterface(XComponentLoader.class, createService("com.sun.star.frame.Desktop")); 
  }
  
  protected void xInitServer() throws Exception{
    if (fAutoLaunch){
      // InstallationFinder gives the program directory; the binary name depends on the OS flags.
      final String vOfficeExePath = InstallationFinder.getPath() + "/" + (!ISWIN ? (ISMAC ? "soffice.bin" : "soffice") : "soffice.exe"); 
      final File vOfficeExe = new File(vOfficeExePath);
      if (vOfficeExe == null) throw new Exception("no OpenOffice executable found! (searching for '"+vOfficeExePath+"')");
      
      // Nombre d'essaies de connexion en fonction du type d'application
      if (fMaxCnxAttempts <= 0) {
        if (ISMAC)
          fMaxCnxAttempts =  (vOfficeExe.getPath().toLowerCase().indexOf("neooffice")>-1) ? 120 : 60;
        else fMaxCnxAttempts = 100;
      }
      String[] vCmdArray;
      // Socket mode is used when pipe mode is off, or on Mac OS X with an office major version
      // below 3.
      if ((ISMAC && HTransformerOo.getOoVersionMaj() < 3) || !fPipeMode){
        // Socket mode (also used on Mac OS X with OO 2)
        HLogMgr.hPublishTrace("Starting OpenOffice in socket mode.", "Info");
        fConnectionParams = "socket,host="+fHost+",port="+fPort+(isLocal()?",tcpNoDelay=1":"");
        // With the default port and no profile, the .app bundle is opened with /usr/bin/open; the
        // path is cut just after ".app", and no accept argument is passed.
        if (ISMAC && fPort==8100 && fProfilePath==null) {
          // Lancement via la commande open
          vCmdArray = new String[]{"/usr/bin/open", vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app")+4)};
        } else {
          if (ISMAC && OSVERSION.startsWith("10.4")) {
            HLogMgr.hPublishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", "Info");
            final String[] vOpenCmd = new String[]{"/usr/bin/open", vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app")+4)};
            Runtime.getRuntime().exec(vOpenCmd);
            // Waits 5 seconds for the preload before the real launch.
            Thread.sleep(5000);
          }
          final String vServerParams = "-accept=socket,host=" + fHost + ",port=" + fPort + ";urp;";
          int vIdx=0;
          // Eight fixed entries (executable, six flags, accept string) plus one slot each for the
          // profile and headless options; the optional entries go right after the executable, so
          // every slot is filled.
          vCmdArray = new String[8 + (fProfilePath==null?0:1) + (fHeadless?1:0)];
          vCmdArray[vIdx++] = vOfficeExe.getPath();
          if (fProfilePath!=null) vCmdArray[vIdx++] = "-env:UserInstallation=".concat(fProfilePath);
          if (fHeadless) vCmdArray[vIdx++] = "-headless";
          vCmdArray[vIdx++] = "-nologo";
          vCmdArray[vIdx++] = "-nodefault";
          vCmdArray[vIdx++] = "-norestore";
          vCmdArray[vIdx++] = "-nocrashreport";
          vCmdArray[vIdx++] = "-nolockcheck";
          vCmdArray[vIdx++] = "-nofirststartwizard";
          vCmdArray[vIdx++] = vServerParams;
        }
        
      } else {
        // Pipe mode (OO 3 required on Mac OS X)
        HLogMgr.hPublishTrace("Starting OpenOffice in pipe mode.", "Info");
        if (ISMAC && OSVERSION.startsWith("10.4")) {
          HLogMgr.hPublishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", "Info");
          final String[] vOpenCmd = new String[]{"/usr/bin/open", vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app")+4)};
          Runtime.getRuntime().exec(vOpenCmd);
          Thread.sleep(5000);
        }
        
        // Masking with Long.MAX_VALUE keeps the number non-negative, so names look like "sc"
        // followed by digits; fPipeName stays null, so each reconnect launches a new process on a
        // new pipe.
        final String vPipeName = fPipeName != null ? fPipeName : "sc"+ Long.toString(new Random().nextLong() & Long.MAX_VALUE); // Random pipe name
        final String vServerParams = "-accept=pipe,name=" + vPipeName + ";urp;";
        // The resolver connects to the pipe and asks for the object named
        // StarOffice.ComponentContext.
        fConnectionParams = "uno:pipe,name=" + vPipeName +";urp;StarOffice.ComponentContext";
        int vIdx=0;
        vCmdArray = new String[8 + (fProfilePath==null?0:1) + (fHeadless?1:0)];
        vCmdArray[vIdx++] = vOfficeExe.getPath();
        if (fProfilePath!=null) vCmdArray[vIdx++] = "-env:UserInstallation=".concat(fProfilePath);
        if (fHeadless) vCmdArray[vIdx++] = "-headless";
        vCmdArray[vIdx++] = "-nologo";
        vCmdArray[vIdx++] = "-nodefault";
        vCmdArray[vIdx++] = "-norestore";
        vCmdArray[vIdx++] = "-nocrashreport";
        vCmdArray[vIdx++] = "-nolockcheck";
        vCmdArray[vIdx++] = "-nofirststartwizard";
        vCmdArray[vIdx++] = vServerParams;
      }

      if (sDebug) for(int i=0;i<vCmdArray.length;i++) System.out.println(vCmdArray[i]);
      // exec does not wait for startup; the retry loop in xConnect covers the delay.
      final Process vProcess = Runtime.getRuntime().exec(vCmdArray);
      // The child's output streams are read only in debug mode.
      if (sDebug) {
        pipe(vProcess.getInputStream(), System.out, "CO> ");
        pipe(vProcess.getErrorStream(), System.err, "CE> ");
      }
    } else {
      // Without a launch the server must already be running, so the default of 1 gives two tries.
      if (fMaxCnxAttempts <= 0) fMaxCnxAttempts = 1;
      // On Mac OS X, socket mode is used here even when pipe mode is set.
      if (ISMAC || !fPipeMode) fConnectionParams = "socket,host="+fHost+",port="+fPort+(isLocal()?",tcpNoDelay=1":"");
      else fConnectionParams = "uno:pipe,name=" + fPipeName +";urp;StarOffice.ComponentContext";
    }
  } 
  
  protected static void pipe(final InputStream in, final PrintStream out, final String prefix) {
    // Each call starts its own thread, which copies lines with the prefix until the stream ends.
    new Thread("Pipe: " + prefix) {
    @Override
    public void run() {
    final BufferedReader r = new BufferedReader(new InputStreamReader(in));
    try {
      while (true) {
        final String vLine = r.readLine();
        if (vLine == null) break;
        out.println(prefix + vLine);
      }
    }catch (final IOException e) {
      e.printStackTrace(System.err);
    }}}.start();
  }
  
  @Override
  public synchronized void disposing(final EventObject pEvent) {
    HLogMgr.hPublishTrace("Oo server shutdown.");
    fComponentContext = null;
    fServiceMgr = null;
    fComponentLoader = null;
    fBridgeComponent = null;
    fExternalUriReferenceTranslator = null;
  }



}
