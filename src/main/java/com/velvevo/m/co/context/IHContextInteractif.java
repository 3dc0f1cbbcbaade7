package com.velvevo.m.co.context;

import com.velvevo.m.co.user.IWUser;

/**
 * Contexte d'une session interactive : il connaît l'utilisateur.
 */
public interface IHContextInteractif extends IHContext {

	/**
	 * HDialogBase.hGetUser returns this user only when its context is of this type, and null
	 * otherwise.
	 */
	public IWUser hGetUser();
}
