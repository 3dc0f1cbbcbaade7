package com.velvevo.m.co.context;

/**
 * Contexte de configuration dans lequel un dialogue s'exécute (utilisateur, connexions...).
 */
public interface IHContext {

	/**
	 * Valeur du contexte pour une clé, null si inconnue.
	 */
	public Object hGet(String pKey);
}
