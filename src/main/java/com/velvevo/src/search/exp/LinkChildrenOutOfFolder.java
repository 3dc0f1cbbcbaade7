package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

/**
 * Expression sur les liens enfants hors d'un folder, à partir d'un chemin de départ.
 */
public class LinkChildrenOutOfFolder extends ExpStartPathBase {

	public static String ID = "LinkChildrenOutOfFolder";
	
	/**
	 * Returns ID as declared; the start path handling comes from ExpStartPathBase.
	 */
	@Override
	public String getIdExp() {
		return ID;
	}
	
}
