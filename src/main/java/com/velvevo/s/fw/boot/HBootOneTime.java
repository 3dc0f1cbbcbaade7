/*
 * Runs xBoot at most once per concrete subclass, using a static Vector of booted classes. The
 * class is recorded before xBoot runs, so a class whose xBoot throws is never booted again.
 */
package com.velvevo.s.fw.boot;

import java.util.Vector;

/*
 * Lancé une seule fois
 */
public abstract class HBootOneTime implements IHBoot {
	private static Vector sBootOK = new Vector();

	public final synchronized void hBoot() throws Throwable {
		if (!sBootOK.contains(getClass())) {
			sBootOK.addElement(getClass());
			xBoot();
		}
	}
	
	public abstract void xBoot() throws Throwable;
}
