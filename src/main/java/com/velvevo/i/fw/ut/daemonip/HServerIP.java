/*
 * Abstract TCP accept loop that serves either on its own thread or on the caller's thread. Each
 * accepted socket goes to the subclass's xTreatConnection on that same thread, so a slow handler
 * delays later accepts. Stopping works through the volatile fStop flag, which is checked between
 * accepts. Both constructors that take arguments call hStart(true) before returning, so a subclass
 * constructor body runs only after the listener thread has already started.
 */
package com.velvevo.i.fw.ut.daemonip;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class HServerIP implements Runnable {
	/**
	 * 0 means keep serving, and any other value ends the loop in run. It is volatile so that
	 * writes made by other threads are seen by the serving thread.
	 */
	private volatile int fStop = 0;
	private int fPort = 0;
	private int fBackLog = 0;
	private InetAddress fHost = null;
	private Thread fThread = null;
	public static HTrace sTrace = HTraceMgr.hRegister((HServerIP.sClassHServerIP==null?(HServerIP.sClassHServerIP = HServerIP.classForName("com.velvevo.i.fw.ut.daemonip.HServerIP")):HServerIP.sClassHServerIP).getName(),"");
	static Class sClassHServerIP;

	public HServerIP(){
	}
	
	public HServerIP(int pPort) {
		fPort = pPort;
		try {
			fHost = InetAddress.getLocalHost();
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		hStart(true);
	}

	public HServerIP(String pHost, int pPort) {
		try {
			fHost = InetAddress.getByName(pHost);
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		fPort = pPort;
		hStart(true);
	}

	
	public final String hGetHost() {
		return fHost == null ? null : fHost.toString();
	}

	public final int hGetPort() {
		return fPort;
	}

	public final void hSetPort(int pPort) throws Exception {
		// Changes are refused only while a thread exists and fStop is 0. After hStop the change is
		// accepted and takes effect on the next start.
		if ((fThread != null) && (fStop == 0))
			throw HLogMgr.hNewException("Impossible de modifier le port lorsque le serveur est lancé.");
		fPort = pPort;
	}
	
	public final void hSetHost(String pHost) throws Exception {
		if ((fThread != null) && (fStop == 0))
			throw HLogMgr.hNewException("Impossible de modifier le port lorsque le serveur est lancé.");
		fHost = InetAddress.getByName(pHost);
	}

	public void hStop() {
		fStop = 1;
	}

	public void hStart(boolean pDaemonMode) {
		// Waits for any earlier serving thread to finish by setting fStop and polling every 100
		// ms. Because of the accept timeout, this can take up to about 3 s.
		while (fThread != null && fThread.isAlive()) {
			fStop = 1;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
		}
		fStop = 0;
		fThread = new Thread(this);
		fThread.setDaemon(pDaemonMode);
		fThread.start();
	}

	public void hStartAndServeInCurrentThread() {
		while (fThread != null && fThread.isAlive()) {
			fStop = 1;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
		}
		fStop = 0;
		fThread = Thread.currentThread();
		run();
	}

	public final void run() {
		ServerSocket vServerSocket = null;
		Socket vClientSocket = null;

		try {
			vServerSocket = new ServerSocket(fPort, fBackLog, fHost);
			// The 3 s timeout makes accept return regularly, so fStop is re-checked even when no
			// client ever connects.
			vServerSocket.setSoTimeout(3000);
			
			if (sTrace.hIsActive())
				HLogMgr.hPublishTrace("SERVER " + fHost + ":" + fPort + ": waiting for connection");

			while (fStop == 0) {
				try {
					// A timeout arrives as an InterruptedIOException, which is ignored so the loop
					// tests fStop again. Runtime errors from the handler are logged, and serving
					// continues.
					vClientSocket = vServerSocket.accept();
					if (sTrace.hIsActive())
						HLogMgr.hPublishTrace("SERVER " + fHost + ":" + fPort + ": got a connection...");
					
					xTreatConnection(vClientSocket);
				} catch (InterruptedIOException iioe) {
				} catch (RuntimeException re) {
					HLogMgr.hPublishException(re);
				}
			}
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		} finally {
			if (vServerSocket != null) {
				try {
					vServerSocket.close();
				} catch (Exception e) {
					HLogMgr.hPublishException(e);
				}
			}
		}
	}
	
	protected abstract void xTreatConnection(Socket pSocket);

	static Class classForName(String pClassName) {
		try {
			return Class.forName(pClassName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
