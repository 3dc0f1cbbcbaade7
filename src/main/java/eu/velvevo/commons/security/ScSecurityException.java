/*
 * A security failure that can carry the refused permission or system right. Only the permission is
 * exposed, through getPerm.
 */
package eu.velvevo.commons.security;

import eu.velvevo.commons.util.lang.ScException;

/**
 * 
 * Exception de Scenari liée à la sécurité
 *
 */
public class ScSecurityException extends ScException {
	protected IPermission fPerm;
	/**
	 * Only the int constructor sets this; every other constructor leaves it at 0.
	 */
	protected int fSystemRight;

	public ScSecurityException() {
		super();
	}

	public ScSecurityException(IPermission pPerm) {
		// The permission's toString goes into the message, so a registry permission shows its full
		// path, for example "do/write/delete", and a null one shows "null".
		super("Permission not allowed : " + pPerm);
		fPerm = pPerm;
	}

	public ScSecurityException(int pSystemRight) {
		super("System right not allowed : " + pSystemRight);
		fSystemRight = pSystemRight;
	}

	public ScSecurityException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public ScSecurityException(String pMessage, Throwable pCause, IPermission pPerm) {
		super(pMessage, pCause);
		fPerm = pPerm;
	}

	public ScSecurityException(String pMessage) {
		super(pMessage);
	}

	public ScSecurityException(String pMessage, IPermission pPerm) {
		super(pMessage);
		fPerm = pPerm;
	}

	public ScSecurityException(Throwable pCause) {
		super(pCause);
	}

	public ScSecurityException(Throwable pCause, IPermission pPerm) {
		super(pCause);
		fPerm = pPerm;
	}

	public IPermission getPerm() {
		return fPerm;
	}

}
