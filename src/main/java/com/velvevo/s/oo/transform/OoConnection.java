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

public class OoConnection implements IOoConnection, XEventListener {
   protected static final String LOCALHOST = "localhost";
   protected static final String LOCALIP = "127.0.0.1";
   protected static final boolean ISMAC;
   protected static final boolean ISWIN;
   protected static final String OSVERSION; 
   public static boolean sDebug = false;
   /**
    * Connection params.
    */
   protected String fHost = LOCALHOST;
   protected int fPort = 8100;
   protected String fPipeName = null;
   protected boolean fAutoLaunch = true;
   protected boolean fHeadless = false;
   protected boolean fPipeMode = true;
   protected String fProfilePath = null;
   /**
    * A value of -1 means unset. xInitServer replaces any non-positive value with a default before
    * connecting.
    */
   protected int fMaxCnxAttempts = -1;
   protected long fReCheckInterval = 120000L; //Re-check d'une connection dans le pool toutes les 2 minutes
   /**
    * Time in milliseconds of the last failed check, set by the pool. The pool compares it with
    * fReCheckInterval to decide when to retry this connection.
    */
   protected long fTimeLastFailed = -1L;

   /**
    * last connection used to open/call open
    */
   protected String fConnectionParams= null;

   /**
    * connextion objects.
    */
   protected XComponentContext fComponentContext = null;
   protected XMultiComponentFactory fServiceMgr = null;
   protected XComponentLoader fComponentLoader= null;

   protected XComponent fBridgeComponent;
   protected XExternalUriReferenceTranslator fExternalUriReferenceTranslator;
   
   static {
      // The OS name is lowercased and matched by prefix only.
      String vOs = System.getProperty("os.name").toLowerCase();
      ISMAC = vOs.startsWith("mac os x");
      ISWIN = vOs.startsWith("windows");
      OSVERSION = System.getProperty("os.version").toLowerCase();
   }
   
   public OoConnection() {
   }


   public OoConnection(String pHost, int pPort) {
      setPort(pPort);
      setHost(pHost);
   }

   public OoConnection(String pPipeName) {
      setPipeName(pPipeName);
   }

   public boolean isAutoLaunch() {
      return fAutoLaunch;
   }
   
   public boolean isLocal() {
      // Pipe mode counts as local whatever fHost holds. Socket mode is local only for the two
      // loopback spellings.
      if (!fPipeMode && !fHost.equals(LOCALHOST) && !fHost.equals(LOCALIP)) {
         return false;
      }
      return true;
   }

   public void setAutoLaunch(boolean pAutoLaunch) {
      fAutoLaunch = pAutoLaunch;
   }

   public String getHost() {
      return fHost;
   }

   public void setHost(String pHost) {
      // A null host changes neither the mode nor auto-launch. Any other host switches to socket
      // mode, and a non-loopback host also turns auto-launch off.
      fHost = pHost;
      if (fHost!= null) {
         if (!fHost.equals(LOCALHOST) && !fHost.equals(LOCALIP)) {
            fAutoLaunch = false;
         }
         fPipeMode = false;
      }
   }

   public int getMaxCnxAttempts() {
      return fMaxCnxAttempts;
   }

   /**
    * Nombre maxi de fois que le générateur va essayer de se connecter à l'exécution d'Oo avant d'abandonner.
    * Par défaut, en lancement auto: 
    * - 60 sur Mac OS X (120 avec NeoOffice)
    * - 100 sur les autres architectures
    * @param pMaxCnxAttempts
    */
   public void setMaxCnxAttempts(int pMaxCnxAttempts) {
      fMaxCnxAttempts = pMaxCnxAttempts;
   }

   public long getReCheckInterval() {
      return fReCheckInterval;
   }

   public void setReCheckInterval(long pReCheckInterval) {
      fReCheckInterval = pReCheckInterval;
   }

   public boolean isPipeMode() {
      return fPipeMode;
   }

   
   /**
    * Mode de conection par défaut: avant Oo 3.0, sous Mac, mode socket
    */
   public void setPipeMode(boolean pPipeMode) {
      // Switching mode clears the other mode's address: the host for pipe mode, the pipe name for
      // socket mode.
      fPipeMode = pPipeMode;
      if (fPipeMode) {
         fHost = null;
      } else {
         fPipeName = null;
      }
   }

   public void setHeadless(boolean pHeadless) {
      fHeadless = pHeadless;
   }

   public int getPort() {
      return fPort;
   }

   public void setPort(int pPort) {
      fPort = pPort;
   }

   public String getPipeName() {
      return fPipeName;
   }

   public void setPipeName(String pPipeName) {
      fPipeName = pPipeName;
      // Only a non-null name switches to pipe mode. The host value is left as it is.
      if (fPipeName!= null) {
         fPipeMode = true;
      }
   }

   
   public String getProfilePath() {
      return fProfilePath;
   }

   /**
    * @param pProfilePath
    */
   public void setProfilePath(String pProfilePath) {
      fProfilePath = pProfilePath;
   }
   
   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#getComponentContext()
    */
   public XComponentContext getComponentContext() throws Exception { //NOSONAR Intérêt de mise en cache du XComponentContext ?
      // A null context means no usable connection, so the first call, or the first call after a
      // reset, connects.
      if (fComponentContext == null) {
         xConnect();
      }
      return fComponentContext;
   }


   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#getServiceMgr()
    */
   public XMultiComponentFactory getServiceMgr() throws Exception { //NOSONAR Intérêt de mise en cache du XMultiComponentFactory ?
      if (fComponentContext == null) {
         xConnect();
      }
      return fServiceMgr;
   }


   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#getComponentLoader()
    */
   public XComponentLoader getComponentLoader() throws Exception { //NOSONAR Intérêt de mise en cache du XComponentLoader ?
      if (fComponentContext == null) {
         xConnect();
      }
      return fComponentLoader;
   }
   
   
   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#getExternalUriReferenceTranslator()
    */
   public XExternalUriReferenceTranslator getExternalUriReferenceTranslator() throws Exception { //NOSONAR Intérêt de mise en cache du XExternalUriReferenceTranslator ?
      if (fComponentContext == null) {
         xConnect();
      }
      // Created lazily on first use and dropped by xConnect and disposing, so it always belongs to
      // the current connection.
      if (fExternalUriReferenceTranslator == null) {
         fExternalUriReferenceTranslator = ExternalUriReferenceTranslator.create(fComponentContext);
      }
      return fExternalUriReferenceTranslator; 
   }


   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#checkConnection()
    */
   public void checkConnection() throws Exception {
      if (fComponentContext == null) {
         xConnect();
      } else {
         try {
            // A cheap call on the remote desktop serves as a liveness probe. Any failure triggers
            // a full reconnect, whose exceptions reach the caller.
            XDesktop vDesktop = UnoRuntime.queryInterface(XDesktop.class, fComponentLoader);
            vDesktop.getComponents().hasElements();
         } catch (Exception e) {
            HLogMgr.hPublishTrace("Reconnection OpenOffice...");
            xConnect();
         }
      }
   }
   
   
   /* (non-Javadoc)
    * @see com.velvevo.s.co.transform.oo.IOoConnection#createService(java.lang.String)
    */
   public Object createService(String pService) throws Exception {
      if (fComponentContext == null) {
         xConnect();
      }
      return fServiceMgr.createInstanceWithContext(pService, fComponentContext);
   }


   /**
    * Assure la connexion à OpenOffice (Pipe ou socket, démarrage auto de l'application ou non, etc)
    * Mets à jour le componentContext et le serviceMgr qu'il est inutile de mémoriser.
    * 
    * @throws Exception
    */
   protected void xConnect() throws Exception {  //NOSONAR On intercepte esseulement les exceptions du départ du serveur
      // Cached objects are cleared before anything can fail. If the connection cannot be rebuilt,
      // fComponentContext stays null and the next getter call retries xConnect.
      fComponentContext = null;
      fServiceMgr= null;
      fComponentLoader= null;
      fExternalUriReferenceTranslator = null;
      if (fBridgeComponent != null) {
         try {
            fBridgeComponent.dispose();
         } catch (Exception e) {
            HLogMgr.hPublishException(e, "");
         }
      }
      fBridgeComponent = null;
      // Initialise le serveur auto
      xInitServer();
      
      // This service manager is local. The socket branch uses it to create the Connector and
      // BridgeFactory and only then replaces it with the remote one.
      XComponentContext vLocalContext= Bootstrap.createInitialComponentContext(null);
      fServiceMgr= vLocalContext.getServiceManager();
      if (fConnectionParams.startsWith("uno:")) {
         XMultiComponentFactory vLocalServiceManager = vLocalContext.getServiceManager();
         if( vLocalServiceManager == null )
            throw new Exception( "no initial service manager!" );

         // connect to OOo (represented by the UNO URL specified above)
         // then retrieve an interface to its XComponentContext
         XUnoUrlResolver vUrlResolver = UnoUrlResolver.create(vLocalContext);
         // Attempts count from 0 and the loop throws only when the counter equals fMaxCnxAttempts,
         // so N allows N+1 tries with 500 ms pauses between them. For example, 100 gives 101 tries
         // and about 50 s of waiting. xInitServer has already made the limit positive, so the loop
         // ends.
         for (int vAttempt = 0; ; vAttempt++) {
            try {
               fComponentContext = UnoRuntime.queryInterface(XComponentContext.class, vUrlResolver.resolve(fConnectionParams));
               break;
            } catch (NoConnectException ex) {
               if (vAttempt == fMaxCnxAttempts) {
                  // Later reconnects of this object then give up after two tries, about half a
                  // second, instead of the long start-up wait.
                  setMaxCnxAttempts(1); // Pour éviter les trop grande attente sur la resolution de l'URL par oo
                  throw HLogMgr.hNewException("Connection to server failed : " + fConnectionParams);
               }
               Thread.sleep(500);
            }
         }
         fServiceMgr = fComponentContext.getServiceManager();
      } else {
         XPropertySet vProperties;
         XConnector vConnector = UnoRuntime.queryInterface(XConnector.class, fServiceMgr.createInstanceWithContext("com.sun.star.connection.Connector", vLocalContext));
         // Connect to server via socket.
         XConnection vConnection;
         // Same retry rule as the pipe branch: fMaxCnxAttempts+1 tries. The limit is not lowered
         // here after a failure.
         for (int vAttempt = 0; ; vAttempt++) {
            try {
               vConnection = vConnector.connect(fConnectionParams);
               break;
            } catch (NoConnectException ex) {
               if (vAttempt == fMaxCnxAttempts) {
                  throw HLogMgr.hNewException("Connection to server failed : " + fConnectionParams);
               }
               Thread.sleep(500);
            }
         }
         XBridgeFactory vBridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class, fServiceMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", vLocalContext));
         // Bridge the server connection via the URP bridging protocol.
         XBridge vBridge = vBridgeFactory.createBridge("", "urp", vConnection, null);
         // Watches for disconnect and dipose connection 
         fBridgeComponent = UnoRuntime.queryInterface(XComponent.class, vBridge);
         // Only the socket path registers this listener. In pipe mode fBridgeComponent stays null
         // and disposing is never wired.
         fBridgeComponent.addEventListener(this);
         // Retrieve service manager (root of all services).
         fServiceMgr = UnoRuntime.queryInterface(XMultiComponentFactory.class, vBridge.getInstance("StarOffice.ServiceManager"));
         // Retrieve context.
         vProperties = UnoRuntime.queryInterface(XPropertySet.class, fServiceMgr);
         // In socket mode the remote context is read as the DefaultContext property of the remote
         // service manager.
         fComponentContext = UnoRuntime.queryInterface(XComponentContext.class, vProperties.getPropertyValue("DefaultContext"));
      }
      // On y crée le composant Desktop
      fComponentLoader  = UnoRuntime.queryInterface(XComponentLoader.class, createService("com.sun.star.frame.Desktop"));
   }

   
   /**
    * Assure l'initialisation du serveur (i.e la création s'il n'existe pas déjà).<br/>
    * Ce dernier est créé s'il le fAutoLaunch==true.
    */
   protected void xInitServer() throws Exception {
      // Démarre eventuellement OpenOffice en mode headless sinon il doit être déjà en background
      if( fAutoLaunch ) {
         String vOfficeExePath= InstallationFinder.getPath() + "/" + (ISWIN ? "soffice.exe" : ISMAC ? "soffice.bin" : "soffice");
         File vOfficeExe= new File(vOfficeExePath);
         if( vOfficeExe == null ) {
            throw new Exception("no OpenOffice executable found! (searching for " + "\'" + vOfficeExePath + "\')" );
         }

         // Si non précisé on considere 60 si Mac (120 avec NeoOffice) et 100 si autre platforme
         if (fMaxCnxAttempts <= 0) {
            if (ISMAC) {
               // Defaults apply only when no positive limit was set. They are 120 for a NeoOffice
               // path, 60 for other Mac installs and 100 elsewhere.
               fMaxCnxAttempts = (vOfficeExe.getPath().toLowerCase().indexOf("neooffice") > -1) ? 120 : 60;
            } else {
               fMaxCnxAttempts = 100;
            }
         }

         String[] vCmdArray;
         // Sur Mac avant Oo 3, ou hors mode pipe, on se connecte en mode socket
         if (ISMAC && HTransformerOo.getOoVersionMaj() < 3 || !fPipeMode) {
            HLogMgr.hPublishTrace("Starting OpenOffice in socket mode.", "Info");

            // TCP_NODELAY is requested only for local connections.
            fConnectionParams= "socket,host=" + fHost + ",port=" + fPort + (isLocal() ? ",tcpNoDelay=1" : "");
            if (ISMAC && fPort==8100 && fProfilePath == null) {
               // ouvre l'application sans toucher à ses options en lançant le bundle .app
               vCmdArray= new String[2];
               vCmdArray[0]= "/usr/bin/open";
               // The path is cut just after ".app", so open launches the application bundle rather
               // than the binary inside it.
               vCmdArray[1]= vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app") + 4);
            } else {
               // Dans le cas de MacOSX 10.4 : lancer avec open pour avoir l'interface
               if (ISMAC && OSVERSION.startsWith("10.4")) {
                  HLogMgr.hPublishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", "Info");
                  Runtime.getRuntime().exec(new String[]{"/usr/bin/open", vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app") + 4)});
                  // Gives the application launched through open time to start before the second
                  // launch with the accept argument.
                  Thread.sleep(5000);
               }

               // Try to start Oo via a socket.
               String vServerParams= "-accept=socket,host=" + fHost + ",port=" + fPort + ";urp;";
               vCmdArray= new String[8 + (fProfilePath == null ? 0 : 1) + (fHeadless ? 1 : 0)];
               int vIdx= 0;
               vCmdArray[vIdx++]= vOfficeExe.getPath();
               if( fProfilePath != null)
                  vCmdArray[vIdx++]= "-env:UserInstallation="+fProfilePath;
               if( fHeadless )
                  vCmdArray[vIdx++]= "-headless";
               vCmdArray[vIdx++]= "-nologo";
               vCmdArray[vIdx++]= "-nodefault";
               vCmdArray[vIdx++]= "-norestore";
               vCmdArray[vIdx++]= "-nocrashreport";
               vCmdArray[vIdx++]= "-nolockcheck";
               vCmdArray[vIdx++]= "-nofirststartwizard";
               vCmdArray[vIdx++]= vServerParams;
            }

         } else {
            HLogMgr.hPublishTrace("Starting OpenOffice in pipe mode.", "Info");
            // Dans le cas de MacOSX 10.4 : lancer avec open pour avoir l'interface
            if (ISMAC && OSVERSION.startsWith("10.4")) {
               HLogMgr.hPublishTrace("MacOSX 10.4 : pre-loading OpenOffice using open command.", "Info");
               Runtime.getRuntime().exec(new String[]{"/usr/bin/open", vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app") + 4)});
               Thread.sleep(5000);
            }

            // Try to start Oo via a pipe.
            String vPipeName= fPipeName != null ? fPipeName : "sc" + Long.toString((new Random()).nextLong() & 0x7fffffffffffffffL);
            String vServerParams= "-accept=pipe,name=" + vPipeName + ";urp;";
            // The URL resolver needs the full UNO URL, including protocol and the object name to
            // fetch. The socket path passes only the connection part to XConnector and names "urp"
            // when creating the bridge.
            fConnectionParams= "uno:pipe,name=" + vPipeName + ";urp;StarOffice.ComponentContext";
            // Eight slots hold the executable, six flags and the accept argument. A profile path
            // and headless mode add one slot each.
            vCmdArray= new String[8 + (fProfilePath == null ? 0 : 1) + (fHeadless ? 1 : 0)];
            int vIdx= 0;
            vCmdArray[vIdx++]= vOfficeExe.getPath();
            if( fProfilePath != null)
               vCmdArray[vIdx++]= "-env:UserInstallation="+fProfilePath;
            if( fHeadless )
               vCmdArray[vIdx++]= "-headless";
            vCmdArray[vIdx++]= "-nologo";
            vCmdArray[vIdx++]= "-nodefault";
            vCmdArray[vIdx++]= "-norestore";
            vCmdArray[vIdx++]= "-nocrashreport";
            vCmdArray[vIdx++]= "-nolockcheck";
            vCmdArray[vIdx++]= "-nofirststartwizard";
            vCmdArray[vIdx++]= vServerParams;
         }

         if( sDebug ) {
            for( int i= 0; i < vCmdArray.length; i++ )
               System.out.println(vCmdArray[i]);
         }
         Process vProcess= Runtime.getRuntime().exec(vCmdArray);
         if( sDebug ) {
            pipe(vProcess.getInputStream(), System.out, "CO> ");
            pipe(vProcess.getErrorStream(), System.err, "CE> ");
         }

         // Aucun serveur à démarrer,en supposant qu'à ce stade le mode de connection a été porté à notre connaissance
         // on se met en mesure de se connecter éventuellement à un OOo existant...
      } else {
         if( fMaxCnxAttempts <= 0) {
            // Without auto-launch the server must already be running. A limit of 1 still means two
            // tries, about half a second apart.
            fMaxCnxAttempts = 1; // pas la peine d'essayer plusieurs fois si le serveur n'est pas là !
         }
         if( ISMAC ||  !fPipeMode) {
            fConnectionParams= "socket,host=" + fHost + ",port=" + fPort + (isLocal() ? ",tcpNoDelay=1" : "");
         } else {
            fConnectionParams= "uno:pipe,name=" + fPipeName + ";urp;StarOffice.ComponentContext";
         }
      }
   }
   
   /**
    * Sucks an input stream.
    */
   @SuppressWarnings("javadoc")
   protected static void pipe(final InputStream in, final PrintStream out, final String prefix) {
      new Thread("Pipe: " + prefix) {
         @Override
         public void run() {
            BufferedReader r= new BufferedReader(new InputStreamReader(in));
            try {
               while(true) {
                  // The thread ends when the process closes the stream. A read error is printed
                  // and also ends it.
                  String vLine= r.readLine();
                  if( vLine == null ) {
                     return ;
                  }
                  out.println(prefix + vLine);
               }
            } catch(IOException e) {
               e.printStackTrace(System.err);
            }
         }
      }.start();
   }

   
   /**
    * Ends the office this connection is connected to (XDesktop.terminate); nothing if it is not connected.
    */
   public void terminate() {
      if (fComponentLoader == null) return;
      try {
         UnoRuntime.queryInterface(XDesktop.class, fComponentLoader).terminate();
      } catch (Exception e) {
         // the bridge closes while the office ends
      }
      disposing(null);
   }

   /**
    * Called when the bridge goes away. It only drops references, so the next getter or check
    * reconnects.
    */
   public synchronized void disposing(EventObject pEvent) {
      HLogMgr.hPublishTrace("Oo server shutdown.");
      fComponentContext = null;
      fServiceMgr= null;
      fComponentLoader= null;
      fBridgeComponent = null;
      fExternalUriReferenceTranslator = null;
   }
}
