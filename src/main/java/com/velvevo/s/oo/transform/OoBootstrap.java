package com.velvevo.s.oo.transform;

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
import com.sun.star.lib.util.NativeLibraryLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Random;

/**
 * This class holds a single, lazily created connection to an office server in static fields; all
 * public accessors synchronize on the class.
 */
public class OoBootstrap implements XEventListener {
	public static String sHost = "localhost";
	public static int sPort = 8100;
	public static int sMaxCnxAttempts = 100;
	public static boolean sDebug = false;

	/**
	 * paramètres utilisés pour lancer le server OpenOffice
	 */
	protected static String sServerParams = null;
	/**
	 * paramètres de la connection cliente au server OpenOffice
	 */
	protected static String sConnectionParams = null;

	/**
	 * true Si la connexion est faite par named pipe
	 */
	protected static boolean sPipeConnection = false;

	protected static XComponentContext sComponentContext = null;
	protected static XMultiComponentFactory sServiceMgr = null;
	protected static XComponentLoader sComponentLoader = null;
	protected static XComponent sBridgeComponent;

	private static OoBootstrap sSingleton = new OoBootstrap();

	private OoBootstrap() {
		super();
		// The office this class launched ends with the program (else it outlives the JVM).
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { if (sComponentLoader != null) UnoRuntime.queryInterface(XDesktop.class, sComponentLoader).terminate(); } catch (Exception e) { } }));
	}

	public static synchronized XMultiComponentFactory getServiceMgr() throws Exception {
		if (sComponentContext == null)
			xConnect();
		return sServiceMgr;
	}

	public static synchronized XComponentLoader getComponentLoader() throws Exception {
		if (sComponentContext == null)
			xConnect();
		return sComponentLoader;
	}

	/**
	 * Probing the desktop detects a lost connection; any exception from the probe triggers a full
	 * reconnect with a new server.
	 */
	public static synchronized void checkConnection() throws Exception {
		if (sComponentContext == null)
			xConnect();
		else {
			try {
				// probe the remote desktop; any failure means the connection is lost
				XDesktop vDesktop = UnoRuntime.queryInterface(XDesktop.class, sComponentLoader);
				vDesktop.getComponents().hasElements();
			} catch (Exception e) {
				HLogMgr.hPublishTrace("Reconnection OpenOffice...");
				xConnect();
			}
		}
	}

	public static synchronized Object createService(String pService) throws Exception {
		if (sComponentContext == null)
			xConnect();
		return sServiceMgr.createInstanceWithContext(pService, sComponentContext);
	}

	/**
	 * Create a connection to OpenOffice.org<br>
	 * <ul>
	 * <li>Connect to the Openoffice.org server.
	 * <li>Create the ServiceManager.
	 * <li>Then create the XComponentLoader.
	 * </ul>
	 * @throws Exception	when an error occured.
	 * @see #xInitServer()
	 */
	protected static void xConnect() throws Exception {
		//Nullify the previous connection
		sComponentContext = null;
		sServiceMgr = null;
		sComponentLoader = null;
		//Close the bridge when openned
		if (sBridgeComponent != null)
			try {
				sBridgeComponent.dispose();
			} catch (Exception e) {
				HLogMgr.hPublishException(e, "");
			}
		sBridgeComponent = null;

		// Every connect starts a new office process; the retry loops below wait until it accepts
		// connections.
		xInitServer();

		XComponentContext vLocalContext = Bootstrap.createInitialComponentContext(null);
		// The local manager is used only to create the Connector and BridgeFactory. It is replaced
		// below by the remote one.
		sServiceMgr = vLocalContext.getServiceManager();

		if (sPipeConnection) {
			// initial serviceManager
			XMultiComponentFactory vLocalServiceManager = vLocalContext.getServiceManager();
			if (vLocalServiceManager == null) throw new Exception("no initial service manager!");
			// create a URL resolver
			XUnoUrlResolver vUrlResolver = UnoUrlResolver.create(vLocalContext);
			//connect to the OpenOffice.org server
			int vAttempt = 0;
			while (true) {
				try {
					sComponentContext = UnoRuntime.queryInterface(
						XComponentContext.class,
						vUrlResolver.resolve(sConnectionParams));
					break;
				} catch (NoConnectException e) {
					// Both loops allow sMaxCnxAttempts + 1 tries 500 ms apart; with the default of
					// 100 that is about 50 s. Only NoConnectException is retried, and any other
					// failure propagates at once.
					if (vAttempt == sMaxCnxAttempts)
						throw HLogMgr.hNewException("Connection to server failed : " + sConnectionParams);
					Thread.sleep(500);
					vAttempt++;
				}
			}
			sServiceMgr = sComponentContext.getServiceManager();
		} else {
			XConnector vConnector = UnoRuntime.queryInterface(
				XConnector.class,
				sServiceMgr.createInstanceWithContext("com.sun.star.connection.Connector", vLocalContext));
			//connect to the OpenOffice.org server
			int vAttempt = 0;
			XConnection vConnection;
			while (true) {
				try {
					vConnection = vConnector.connect(sConnectionParams);
					break;
				} catch (NoConnectException e) {
					if (vAttempt == sMaxCnxAttempts)
						throw HLogMgr.hNewException("Connection to server failed : " + sConnectionParams);
					Thread.sleep(500);
					vAttempt++;
				}
			}

			//create the Bridge
			XBridgeFactory vBridgeFactory = UnoRuntime.queryInterface(
				XBridgeFactory.class,
				sServiceMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", vLocalContext));
			XBridge vBridge = vBridgeFactory.createBridge("", "urp", vConnection, null);

			// query for the XComponent interface and add this as close listener
			sBridgeComponent = UnoRuntime.queryInterface(XComponent.class, vBridge);
			// When the bridge is disposed, disposing() clears the shared state, and the next
			// accessor call reconnects.
			sBridgeComponent.addEventListener(sSingleton);

			// get the remote instance
			sServiceMgr = UnoRuntime.queryInterface(
				com.sun.star.lang.XMultiComponentFactory.class,
				vBridge.getInstance("StarOffice.ServiceManager"));
			// Query for the XPropertySet interface.
			XPropertySet vProperties = UnoRuntime.queryInterface(
				XPropertySet.class,
				sServiceMgr);
			// Get the default context from the office server.
			sComponentContext = UnoRuntime.queryInterface(
				XComponentContext.class,
				vProperties.getPropertyValue("DefaultContext"));
		}

		// query for the XComponentLoader interface
		sComponentLoader = UnoRuntime.queryInterface(
			XComponentLoader.class,
			OoBootstrap.createService("com.sun.star.frame.Desktop"));
	}

	/**
	 * lancement du server OpenOffice.
	 */
	protected static void xInitServer() throws Exception {
		// locate the office executable
		String vOfficeExePath;
		String vOs = System.getProperty("os.name").toLowerCase();
		boolean vIsMac = vOs.startsWith("mac os x");
		boolean vIsWin = vOs.startsWith("windows");
		vOfficeExePath = vIsWin ? "soffice.exe" : vIsMac ? "soffice.bin" : "soffice";

		File vOfficeExe = NativeLibraryLoader.getResource(Bootstrap.class.getClassLoader(), vOfficeExePath);
		// UNO jars that are not the office's own (Maven's): soffice is in the folder InstallationFinder gives (the system
		// property com.sun.star.lib.loader.unopath, set by the init-app file, then UNO_PATH and the usual folders).
		if (vOfficeExe == null && InstallationFinder.getPath() != null) vOfficeExe = new File(InstallationFinder.getPath(), vOfficeExePath);
		if (vOfficeExe == null) throw new Exception("no OpenOffice executable found! (searching for '" + vOfficeExePath + "')");

		String[] vCmdArray;
		if (vIsMac) {
			// This overwrites the public attempt limit on every Mac launch: 120 tries (about 60 s)
			// when the path contains "neooffice", otherwise 60 (about 30 s).
			sMaxCnxAttempts = vOfficeExe.getPath().toLowerCase().indexOf("neooffice") > -1 ? 120 : 60;
			sServerParams = "-accept=socket" + ",host=" + sHost + ",port=" + sPort + ";urp;";
			sConnectionParams = "socket" + ",host=" + sHost + ",port=" + sPort + ",tcpNoDelay=1";
			vCmdArray = new String[]
				{
					"/usr/bin/open",
					vOfficeExe.getPath().substring(0, vOfficeExe.getPath().indexOf(".app") + 4),
					"--args",
					sServerParams };
		} else {
			// Only this branch sets the flag to true, and this method never sets it back to false.
			// The Mac branch therefore uses the socket-and-bridge path in xConnect.
			sPipeConnection = true;
			//build the connection strings
			String vPipeName = "sc" + Long.toString(new java.util.Random().nextLong() & 0x7FFFFFFFFFFFFFFFL);
			sServerParams = "-accept=pipe,name=" + vPipeName + ";urp;";
			sConnectionParams = "uno:pipe,name=" + vPipeName +";urp;StarOffice.ComponentContext";
			vCmdArray = new String[]
				{
					vOfficeExe.getPath(),
					"-nologo",
					"-nodefault",
					"-norestore",
					"-nocrashreport",
					"-nolockcheck",
					"-nofirststartwizard",
					sServerParams };
		}
		if (sDebug) for (int i = 0; i < vCmdArray.length; i++)
			System.out.println(vCmdArray[i]);

		Process vProcess = Runtime.getRuntime().exec(vCmdArray);
		if (sDebug) {
			pipe(vProcess.getInputStream(), System.out, "CO> ");
			pipe(vProcess.getErrorStream(), System.err, "CE> ");
		}
	}

	/**
	 * echo every line read from the InputStream to the PrintStream, with a prefix.
	 */
	protected static void pipe(final InputStream in, final PrintStream out, final String prefix) {
		//pipe stream to specified stream by using the prefix
		new Thread("Pipe: " + prefix) {
			public void run() {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String vLine;
				try {
					while (true) {
						vLine = r.readLine();
						// readLine returns null once the process closes the stream, which ends the
						// thread.
						if (vLine == null)
							break;
						out.println(prefix + vLine);
					}
				} catch (IOException e) {
					e.printStackTrace(System.err);

				}
			}
		}
			.start();
	}

	//XEventListener
	public synchronized void disposing(EventObject event) {
		HLogMgr.hPublishTrace("Oo server shutdown.");
		sComponentContext = null;
		sServiceMgr = null;
		sComponentLoader = null;
		sBridgeComponent = null;
	}

}
