/*
 * Serves logs over TCP. Each accepted socket's output is wrapped in a PrintStream and handed to
 * HLogMgr.hSubscribeString, and both constructors start listening at once through the base class.
 */
package com.velvevo.i.fw.log.serveurip;

import com.velvevo.i.fw.ut.daemonip.HServerIP;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.PrintStream;
import java.net.Socket;

public class HLogServerIP extends HServerIP {
	
	public HLogServerIP(int pPort){
		super(pPort);
	}

	public HLogServerIP(String pServerIP, int pPort){
		super(pServerIP, pPort);
	}
	
	public void xTreatConnection(Socket pSocket){
		try {
			PrintStream vPrintStream = new PrintStream(pSocket.getOutputStream());
			HLogMgr.hSubscribeString(vPrintStream);
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}
	
}
