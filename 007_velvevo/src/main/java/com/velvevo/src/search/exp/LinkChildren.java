/*
 * Search expression whose own code only returns its fixed ID; the rest is inherited from
 * ExpStartPathBase.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpStartPathBase;

public class LinkChildren extends ExpStartPathBase {

	public static String ID = "com.velvevo.src.search.exp.LinkChildren";

	@Override
	public String getIdExp() {
		return ID;
	}
}
