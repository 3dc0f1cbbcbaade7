/*
 * Boots classes named by strings. Each class is loaded, created through its public no-argument
 * constructor, and its public no-argument hBoot is invoked by reflection. wReadBootListFromFile
 * turns a text file into the name array that wBootLauncher processes in order.
 */
package com.velvevo.s.fw.boot;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HTextFileReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public abstract class WBootServices {

	public static final void wBootClass(String pClassBoot) {
		Class vClassBoot = null;
		Class[] vClassParamHinit = new Class[] {};
		Object[] vParamHinit = new Object[] {};
		Method vMethodHBoot = null;
		try {
			vClassBoot = Class.forName(pClassBoot);
			vMethodHBoot = vClassBoot.getMethod("hBoot", vClassParamHinit);
		} catch (Exception e) {
			HLogMgr.hPublishException(e, "Boot class '" + pClassBoot + "' with method hBoot is missing");
		}
		// An exception thrown by hBoot arrives wrapped in InvocationTargetException. The wrapped
		// cause is annotated with the class name and published, while other reflection failures
		// are published as they are.
		try {
			vMethodHBoot.invoke(vClassBoot.newInstance(), vParamHinit);
		} catch (InvocationTargetException e) {
			HLogMgr.hAddMessage(e.getTargetException(), "Exception occured in hBoot method in class '" + pClassBoot + "'.");
			HLogMgr.hPublishException(e.getTargetException());
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}
	
	public static final void wBootLauncher(String[] pClassBoot) throws Throwable {
		Class vClassBoot = null;
		String vMethodNameHBoot = "hBoot";
		Class[] vClassParamHinit = new Class[] {};
		Object[] vParamHinit = new Object[] {};
		Method vMethodHBoot = null;
		// Classes boot in array order. A name that cannot be resolved stops the loop with break,
		// so later classes are not booted, whereas an exception thrown inside hBoot is logged and
		// the loop goes on.
		for (int i = 0; i < pClassBoot.length; i++) {
			try {
				vClassBoot = Class.forName(pClassBoot[i]);
				vMethodHBoot = vClassBoot.getMethod(vMethodNameHBoot, vClassParamHinit);
			} catch (Exception e) {
				HLogMgr.hPublishException(e, "Boot class '" + pClassBoot[i] + "' with method hBoot not found");
				break;
			}
			try {
				// Instantiation or access failures are not caught here. They propagate to the
				// caller and end the remaining boots.
				vMethodHBoot.invoke(vClassBoot.newInstance(), vParamHinit);
			} catch (InvocationTargetException e) {
				HLogMgr.hPublishException(e.getTargetException(), "Exception occured in hBoot method in class '" + pClassBoot[i] + "'");
			}
		}
	}

	public final static String[] wReadBootListFromFile(String pFile) throws Throwable {
		Vector vClassBootVector = new Vector();
		String[] vClassBootsResult = null;
		try {
			HTextFileReader vFile = new HTextFileReader(pFile, "Boot list");
			String vLine = null;
			// Each line that hReadLine returns becomes one entry, in file order; a file with no
			// lines gives an empty array.
			while ((vLine = vFile.hReadLine()) != null) {
				vClassBootVector.addElement(vLine);
			}
			vFile.hClose();
		} catch (Throwable e) {
			HLogMgr.hAddMessage(e, "The file with the boot list '" + pFile + "' can't be loaded");
			throw e;
		}
		vClassBootsResult = new String[vClassBootVector.size()];
		vClassBootVector.copyInto(vClassBootsResult);
		return vClassBootsResult;
	}
}
