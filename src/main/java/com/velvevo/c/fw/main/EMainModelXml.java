/*
 * Bootstraps a command-line application from an XML initialization description. hInit sends log
 * output to standard output and preloads a fixed set of framework classes. It then turns off
 * thread-selective tracing and hands a SAX handler to HPropertiesLoaderXML, which runs the
 * description. hGo is abstract and is not called here, so the caller decides when it runs relative
 * to hInit.
 */
package com.velvevo.c.fw.main;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.io.PrintWriter;

public abstract class EMainModelXml {
	
	protected PrintWriter fPrintWriter = null; 
	
	public abstract void hGo(String[] pArgs);

	public void hInit(String[] pArgs){
		// Uses a plain HInitAppSaxHandler when the caller does not supply one.
		hInit(pArgs,new HInitAppSaxHandler());
	}

	public void hInit(String[] pArgs, HInitAppSaxHandler pInitAppHandler){
		try {
		    // Standard output is subscribed first, so a failure in any later step, caught below,
		    // still reaches a visible log.
		    HLogMgr.hSubscribeString(System.out);
			xLoadClass();
			String vParam = "file:initApplication.xml";
			// Only the first argument is used, and it replaces the default location; for example,
			// passing "file:conf/app.xml" loads that file instead of initApplication.xml.
			if(pArgs.length>0) vParam = pArgs[0];
			HTraceMgr.hSetThreadSelectiveMode(false);
			HPropertiesLoaderXML vLoader= new HPropertiesLoaderXML();
			vLoader.hSetParameters(vParam);
			vLoader.hInitApplication(pInitAppHandler);
		} catch (Throwable e) {
			HLogMgr.hPublishException(e);
		}
	}

	/**
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {
	}
	
	/**
	 * Each class is resolved in its own try block, so a class that cannot be found is logged
	 * without stopping the remaining ones from loading.
	 */
	protected void xLoadClass(){
		HClassLoader vLoader= new HClassLoader();
		try {
			vLoader.hGetClass("com.velvevo.s.fw.properties.stringlist.HLabelsProperties");
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		try {
			vLoader.hGetClass("com.velvevo.s.fw.log.HLogStringsProperties");
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		try {
			vLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationProperties");
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		try {
			vLoader.hGetClass("com.velvevo.s.fw.enumeration.HEnumerationLoaderFromTextFile");
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
		try {
			vLoader.hGetClass("com.velvevo.s.fw.properties.alone.XPropAloneProperties");
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}

}
