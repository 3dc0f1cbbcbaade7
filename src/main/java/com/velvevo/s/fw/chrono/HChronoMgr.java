/*
 * Keeps a registry of static fields meant to hold HChrono instances. Timing is switched on or off
 * by setting such a field, through reflection, to a new HChrono or to null. Fields are registered
 * by class plus field name, which defaults to sChrono, or by a dotted "package.Class.field" string
 * split at its last dot.
 */
package com.velvevo.s.fw.chrono;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Field;
import java.util.Vector;

public abstract class HChronoMgr {
	protected static Vector sFields = new Vector();

	public final static HChrono hGetChrono(Field pField) {
		try {
			// A null target works only for static fields. A value that is not an HChrono fails the
			// cast, which is logged, and null is returned.
			HChrono vChrono = (HChrono) pField.get(null);
			return vChrono;
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
			return null;
		}
	}

	public final static boolean hGetChronoStatus(Field pField) throws Exception {
		boolean vStatus = false;
		if (pField.get(null) == null) {
			vStatus = false;
		} else {
			vStatus = true;
		}
		return vStatus;
	}

	public static final Vector hGetListFields() {
		return (Vector) sFields.clone();
	}

	public static final HChrono hRegister(Class pClass) {
		return hRegister(pClass, "sChrono");
	}

	public static final HChrono hRegister(Class pClass, String pFieldName) {
		try {
			Field vField = pClass.getDeclaredField(pFieldName);
			// The value read here is discarded, and this method returns null in every case. A
			// missing field makes getDeclaredField throw, so nothing is added.
			hGetChrono(vField);
			if (!sFields.contains(vField)) {
				sFields.addElement(vField);
			}
		} catch (Throwable e) {
			try {
				HLogMgr.hPublishException(e, "Field chrono " + pClass.getName() + "." + pFieldName + " does not exist or is not a HChrono field.");
			} catch (Throwable ee) {
			}
		}
		return null;
	}

	public static final HChrono hRegister(String pClassAndFieldName) {
		Class vClass = null;
		String vFieldName = null;
		// For example, "a.b.C.sChrono" splits into class "a.b.C" and field "sChrono". A string
		// with no dot, or whose only dot comes first, returns null.
		int vOffset = pClassAndFieldName.lastIndexOf('.');
		if (vOffset > 0) {
			vFieldName = pClassAndFieldName.substring(vOffset + 1); // +1 pour ne pas prendre les . dans la classe
			try {
				vClass = Class.forName(pClassAndFieldName.substring(0, vOffset));
			} catch (Exception e) {
				HLogMgr.hAddMessage(e, "Class " + pClassAndFieldName.substring(0, vOffset) + " is missing.");
				HLogMgr.hPublishException(e, "Register trace " + pClassAndFieldName + " failed.");
			}
			return hRegister(vClass, vFieldName);
		}
		return null;
	}

	public final static void hSetChrono(Field pField, boolean pStatus) {
		try {
			if (pStatus) {
				// Enabling keeps an existing chrono and its data, while disabling drops it by
				// setting the field to null. Any reflection failure is silently ignored.
				if (pField.get(null) == null) {
					pField.set(null, new HChrono());
				}
			} else {
				pField.set(null, null);
			}
		} catch (Exception e) {
		}
	}

	public static final void hSetChrono(String pClassAndFieldName, boolean pStatus) {
		int vOffset = pClassAndFieldName.lastIndexOf('.');
		if (vOffset > 0) {
			Field vField = null;
			try {
				Class vClass = Class.forName(pClassAndFieldName.substring(0, vOffset));
				String vFieldname = pClassAndFieldName.substring(vOffset + 1);
				// Unlike hRegister, this lookup uses getField, so only public fields, including
				// inherited ones, are found.
				vField = vClass.getField(vFieldname);
			} catch (Exception e) {
				HLogMgr.hAddMessage(e, "Class " + pClassAndFieldName.substring(0, vOffset) + " is missing.");
				HLogMgr.hPublishException(e, "Can't acces to Trace : " + pClassAndFieldName + ".");
			}
			hSetChrono(vField, pStatus);
		}
	}
}
