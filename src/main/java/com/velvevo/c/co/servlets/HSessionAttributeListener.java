package com.velvevo.c.co.servlets;

import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.service.eventlog.WServiceEventLog;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.fw.log.HLogMgr;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Listener additionnel lorsqu'on attribut une session dans le scope de la session http.
 * Si c'est une session SCENARI, alors elle est considérée comme une connexion.
 * 
 * TODO. Evaluation de la durée... à compléter car peu precis
 *
 */
public class HSessionAttributeListener implements HttpSessionAttributeListener {
	
	/**
	 * Session timeout in minutes. It is taken off the elapsed time, on the assumption that removal
	 * happens after the session sat idle for this long.
	 */
	public static int sTimeOutSession = 30;
	
	public HSessionAttributeListener() {
		super();
	}

	public void attributeAdded(HttpSessionBindingEvent pBindingEvent) {
	}

	/**
	 * Il n'y a qu'un cas qui nous intéresse, c'est si on détruit un attribut dont le nom commence par "Session_". 
	 * On journalise alors la déconnexion avec la durée estimée de la session.
	 */
	public void attributeRemoved(HttpSessionBindingEvent pBindingEvent) {
		String vCdAtt = pBindingEvent.getName();
		// Only attributes named "Session_..." are treated as SCENARI sessions. The cast below
		// throws ClassCastException if such an attribute holds some other type.
		if(vCdAtt.startsWith("Session_")) {
			HSession vSession = (HSession) pBindingEvent.getValue();
			// A connect time of zero or less means no connection was recorded, so nothing is
			// logged.
			if (vSession.hGetConnectTime() > 0) {
				try {
					// For example, connected 45 minutes ago with a 30 minute timeout gives 45-30 =
					// 15 minutes, that is 900000 ms. The result can be negative.
					long vDuration = System.currentTimeMillis() - vSession.hGetConnectTime() - sTimeOutSession * 60000;
					IWUnivers vUnivers = vSession.hGetUnivers();
					// A disconnect is only logged when the univers has an "eventlog" service of
					// type WServiceEventLog.
					IWService vEventLogService = vUnivers.hGetService("eventlog");
					if (vEventLogService!=null && vEventLogService instanceof WServiceEventLog) {
						EventLog vEL = new EventLog();
						vEL.addField("user", vSession.hGetActeurCompte());
						vEL.addField("event", "disconnect");
						vEL.addField("object", "system");
						vEL.addField("duration", Long.toString(vDuration));	
						((WServiceEventLog)vEventLogService).hLog(vEL);
					}
				}
				catch(Exception e){
					HLogMgr.hPublishException(e);
				}				
			}
		}		
	}

	public void attributeReplaced(HttpSessionBindingEvent pBindingEvent) {
	}


}
