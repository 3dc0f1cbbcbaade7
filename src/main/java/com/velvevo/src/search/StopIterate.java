package com.velvevo.src.search;

/**
 * Utiliser pour que l'appelant indique qu'il a assez d'éléments résultats.
 * <br>En fait cela évite simplement de scanner tous les résultats inutilement.
 */
public class StopIterate extends RuntimeException {
	
	protected Object fOwner;
	
	public StopIterate(Object pOwner) {
		super();
		fOwner = pOwner;
	}
	
	public Object getOwner() {
		return fOwner;
	}

	/**
	 * Skipping stack capture keeps throwing cheap, which matters when it is thrown only to end an
	 * iteration early.
	 */
	@Override
	public Throwable fillInStackTrace() {
		// On créé une exception "light" qui ne mouline pas l'appel de stack
		return this;
	}
}
