/*
 * Web-app listener that turns off the driver provider's shutdown hook at startup and instead shuts
 * down all registered drivers when the servlet context is destroyed.
 */
package eu.velvevo.orient.init;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.DbDriverProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServletContextKillAuto implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent pEvent) {
		LogMgr.publishTrace("Initializing OrientDb shutdown");
		DbDriverProvider.shutdownAllDbDriver();
		LogMgr.publishTrace("OrientDb shutdown");

	}

	@Override
	public void contextInitialized(ServletContextEvent pEvent) {
		DbDriverProvider.enableShutdownHook(false);
	}
}
