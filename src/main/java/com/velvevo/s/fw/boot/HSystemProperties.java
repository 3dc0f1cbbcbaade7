/*
 * Holds two directory paths, custom and resources, cached in static fields and mirrored into
 * system properties. On first use, the getters read the system property and fall back to
 * java.home. The setters add a trailing separator and update both the property and the cache.
 * hLoadProperties applies whichever of the two keys a properties file defines.
 */
package com.velvevo.s.fw.boot;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class HSystemProperties {
	public static final String PATH_RESSOURCES = "scenari.path.ressources";
	public static final String PATH_CUSTOM = "scenari.path.custom";
	
	private static String fPathRessources = null;
	private static String fPathCustom = null;
	
	public static String hGetPathCustom() {
		if (fPathCustom == null) {
			fPathCustom = System.getProperty(PATH_CUSTOM);
			// A value taken from the system property is returned as given, without the trailing
			// separator that the setters add.
			if (fPathCustom == null){
				fPathCustom = System.getProperty("java.home");
			}
		}
		return fPathCustom;
	}
	
	public static String hGetPathRessources() {
		if (fPathRessources == null) {
			fPathRessources = System.getProperty(PATH_RESSOURCES);
			if (fPathRessources == null){
				fPathRessources = System.getProperty("java.home");
			}
		}
		return fPathRessources;
	}
	
	public static void hLoadProperties(File pFile) throws Exception {
		try {
			Properties vSystemProp = new Properties();
			vSystemProp.load(new BufferedInputStream(new FileInputStream(pFile)));
			String vParam = null;
			vParam = vSystemProp.getProperty(PATH_CUSTOM);
			if (vParam != null) {
				hSetPathCustom(vParam);
			}
			vParam = vSystemProp.getProperty(PATH_RESSOURCES);
			if (vParam != null) {
				hSetPathRessources(vParam);
			}
		} catch (Exception ex) {
			HLogMgr.hAddMessage(ex, "Load SytemProperties failed : " + pFile);
			throw ex;
		}
	}
	
	public static void hSetPathCustom(String pPathCustom) {
		String vPath = pPathCustom;
		// Adds a missing trailing separator, e.g. "/opt/res" becomes "/opt/res/" where the
		// separator is "/". A null argument throws NullPointerException here.
		if (!vPath.endsWith(File.separator)) {
			vPath = vPath.concat(File.separator);
		}
		// A failure to set the system property is ignored, but the cached value is still updated,
		// so the getter returns the new path anyway.
		try {
			System.setProperty(PATH_CUSTOM, vPath);
		} catch (Exception e) {
		}

		fPathCustom = vPath;
	}

	public static void hSetPathRessources(String pPathRessources) {
		String vPath = pPathRessources;
		if (!vPath.endsWith(File.separator)) {
			vPath = vPath.concat(File.separator);
		}
		try {
			System.setProperty(PATH_RESSOURCES, vPath);
		} catch (Exception e) {
		}
		
		fPathRessources = vPath;
	}
}
