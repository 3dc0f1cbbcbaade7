package com.velvevo.s.fw.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Classe de gestion des Trace (HTrace) .
 */
public abstract class HTraceMgr {

	/**
	 * Registration is synchronized on the class, so two threads registering one code get the same
	 * HTrace.
	 */
	protected static HashMap sTraces = new HashMap(); // {*key=HTrace.code, val=HTrace}

	/**
	 * A non-null value marks the current thread as traced. Child threads copy the value when they
	 * are created.
	 */
	protected static InheritableThreadLocal sThreadActiveTrace = new InheritableThreadLocal();

	protected static boolean sThreadMode = false;

	/**
	 * @return si on est en mode activation sélective par Thread.
	 */
	public final static boolean hGetThreadSelectiveMode() {
		return sThreadMode;
	}

	/**
	 * @return HTrace liée au code passé en paramètre ou null.
	 */
	public final static HTrace hGetTrace(String pCode) {
		return (HTrace) sTraces.get(pCode);
	}

	/**
	 * @return List<HTrace> de toutes les traces déjà enregistrées.
	 */
	public final static List hGetTraces() {
		return new ArrayList(sTraces.values());
	}

	public final static boolean hIsThreadActiveTrace() {
		// Outside thread-selective mode every thread counts as active.
		return !sThreadMode || sThreadActiveTrace.get() != null;
	}

	/**
	 * Enregistre une trace si elle ne l'est pas déjà et la retourne.
	 */
	public final synchronized static HTrace hRegister(String pCode) {
		HTrace vTrace = (HTrace) sTraces.get(pCode);
		if (vTrace == null) {
			vTrace = new HTrace(pCode, pCode);
			sTraces.put(pCode, vTrace);
		}
		return vTrace;
	}

	public final synchronized static HTrace hRegister(String pCode, String pDisplayName) {
		HTrace vTrace = (HTrace) sTraces.get(pCode);
		if (vTrace == null) {
			vTrace = new HTrace(pCode, pDisplayName);
			sTraces.put(pCode, vTrace);
		} else {
			vTrace.hSetDisplayName(pDisplayName);
		}
		return vTrace;
	}

	// Enregistre la trace si besoin ou met à jour son libellé, puis fixe son activation statique
	// selon la valeur de pIsStaticActive.
	public final synchronized static HTrace hRegister(String pCode, String pDisplayName, boolean pIsStaticActive) {
		HTrace vTrace = (HTrace) sTraces.get(pCode);
		if (vTrace == null) {
			vTrace = new HTrace(pCode, pDisplayName);
			sTraces.put(pCode, vTrace);
		} else {
			vTrace.hSetDisplayName(pDisplayName);
		}
		vTrace.hSetStaticActive(pIsStaticActive);
		return vTrace;
	}

	/**
	 * L'activation de la trace est affecté statiquement. L'activation se fait pour le mode selective global et pas pour un Thread.
	 */
	public final static void hSetStaticActiveTrace(String pCodeTrace, boolean pTrace) {
		try {
			// Registers the trace with its code as display name if it is absent. The display name
			// of an existing trace is kept.
			HTrace vTrace = hRegister(pCodeTrace);
			vTrace.hSetStaticActive(pTrace);
		} catch (Exception e) {
			HLogMgr.hPublishException(e);
		}
	}

	/**
	 * Active ou désactive les traces pour le thread en cours ; les threads créés ensuite par celui-ci
	 * héritent de ce paramètre. Sans effet hors du mode sélectif par Thread.
	 *
	 * @param pTrace si true, active les traces pour le thread en cours
	 */
	public final static void hSetThreadActiveTrace(boolean pTrace) {
		if (sThreadMode) {// sans effet hors du mode sélectif par Thread
			String vStatus = null;
			if (pTrace) {
				// Any non-null value activates the thread; null deactivates it.
				vStatus = "DEBUG"; //$NON-NLS-1$
			}
			sThreadActiveTrace.set(vStatus);
		}
	}

	/**
	 * Switching the mode does not reset per-thread values already set.
	 */
	public final static void hSetThreadSelectiveMode(boolean pMode) {
		sThreadMode = pMode;
	}
}
