/*
 * Stores the client socket and immediately starts a daemon thread on the subclass's run, which may
 * begin before subclass constructor bodies finish.
 */
package com.velvevo.i.fw.ut.daemonip;

import java.net.Socket;

public abstract class HServerIPConnection implements Runnable {
	public Socket fClientSocket = null;
	public HServerIP fServer = null;
	
	
	public HServerIPConnection(Socket pClientSocket){
		fClientSocket = pClientSocket;
		Thread vThread = new Thread(this);
		vThread.setDaemon(true);
		vThread.start();
	}
	
	public abstract void run();

}
