/*
 * Search expression that defines nothing but its fixed ID string; all other behaviour is inherited
 * from ExpStartPathBase.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

public class LinkChildrenOutOfFolder extends ExpStartPathBase {

	public static String ID = "com.velvevo.src.search.exp.LinkChildrenOutOfFolder";

	@Override
	public String getIdExp() {
		return ID;
	}
}
