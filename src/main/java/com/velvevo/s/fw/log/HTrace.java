package com.velvevo.s.fw.log;

/**
 * Trace pour l'envoi de messages de trace.
 */
public final class HTrace implements Comparable {

	private String fCode = null; // identifiant interne

	private String fDisplayName = null; // libellé de trace humainement exploitable

	private boolean fStaticActive = false;

	// - constructeurs
	HTrace(String pCode, String pDisplayName) {
		fCode = pCode;
		fDisplayName = pDisplayName;
	}

	/**
	 * Orders by code only. Comparing with a non-HTrace throws ClassCastException.
	 */
	public int compareTo(Object pObject) {
		return fCode.compareTo(((HTrace) pObject).fCode);
	}

	/**
	 * @return code de la trace
	 */
	public final String hGetCode() {
		return fCode;
	}

	/**
	 * @return nom exploitable par un humain
	 */
	public final String hGetDisplayName() {
		return fDisplayName;
	}

	public final boolean hGetStaticActive() {
		return fStaticActive;
	}

	/**
	 * Permet de dire si la trace est activée, c'est-à-dire si pour le thread en cours, un
	 * message de trace est actuellement autorisé à être publié.
	 */
	public final boolean hIsActive() {
		// Both the static flag and the per-thread condition must hold.
		return fStaticActive && HTraceMgr.hIsThreadActiveTrace();
	}

	/**
	 * The publish methods do not check hIsActive; callers decide. Debug text is published with
	 * type TYPE_INFO.
	 */
	public final void hPublishDebug(String pText) {
		HLogMgr.hPublishTrace(pText, HLogMessage.TYPE_INFO);
	}

	public final void hPublishError(String pText) {
		HLogMgr.hPublishTrace(pText, HLogMessage.TYPE_ERROR);
	}
	
	public final void hPublishFatalError(String pText) {
		HLogMgr.hPublishTrace(pText, HLogMessage.TYPE_FATAL_ERROR);
	}

	public final void hPublishWarning(String pText) {
		HLogMgr.hPublishTrace(pText, HLogMessage.TYPE_WARNING);
	}

	/**
	 * Modifie le libellé d'affichage des messages.
	 *
	 * @param newDisplayName
	 */
	public final void hSetDisplayName(String newDisplayName) {
		fDisplayName = newDisplayName;
	}

	public final void hSetStaticActive(boolean pActive) {
		fStaticActive = pActive;
	}

}
