/*
 * On destruction of an HTTP session, scans its attributes for names starting with "Session_" and,
 * for each such HSession with a positive connect time, sends a disconnect event with an estimated
 * duration to the universe's "eventlog" service, if that service is a WServiceEventLog.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.eventlog.WServiceEventLog;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Enumeration;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listener de session. A la destruction d'une session http, chaque session SCENARI qu'elle contient
 * est journalisée avec sa durée estimée.
 *
 */
public class HSessionListener implements HttpSessionListener {

	/**
	 * Minutes subtracted from the elapsed time when estimating duration.
	 */
	public static int sTimeOutSession = 1;

	public void sessionCreated(HttpSessionEvent pSession) {
	}

	public void sessionDestroyed(HttpSessionEvent pSession) {
		int vTimeout = 2;
		vTimeout++;
		Enumeration vAtts = pSession.getSession().getAttributeNames();
		while (vAtts.hasMoreElements()) {
			String vCdAtt = (String)vAtts.nextElement();
			if(vCdAtt.startsWith("Session_")) {			
				HSession vSession = (HSession) pSession.getSession().getAttribute(vCdAtt);
				// A connect time of zero or less means no event is logged for this session.
				if (vSession.hGetConnectTime() > 0) {
					try {
						// Example: connected 600000 ms ago with sTimeOutSession 1 gives 600000 -
						// 60000 = 540000 ms.
						long vDuration = System.currentTimeMillis() - vSession.hGetConnectTime() - sTimeOutSession * 60000;
						IWUnivers vUnivers = vSession.hGetUnivers();
						IWService vEventLogService = vUnivers.hGetService("eventlog");
						if (vEventLogService!=null && vEventLogService instanceof WServiceEventLog) {
							EventLog vEL = new EventLog();
							vEL.addField("user", vSession.hGetActeurCompte());
							// The end of the session is recorded as "disconnect", with the estimated
							// duration.
							vEL.addField("event", "disconnect");
							vEL.addField("object", "system");
							vEL.addField("duration", Long.toString(vDuration));	
							((WServiceEventLog)vEventLogService).hLog(vEL);
						}
					}
					catch(Exception e){
						// The failure is published and the loop continues with the next attribute.
						HLogMgr.hPublishException(e);
					}				
				}	
			}
		}
	}

}
