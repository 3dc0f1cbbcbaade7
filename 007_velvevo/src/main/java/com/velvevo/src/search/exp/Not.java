/*
 * Search expression that only supplies its fixed ID; single-child handling comes from
 * ExpUnarySubBase.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpUnarySubBase;

public class Not extends ExpUnarySubBase {

	public static String ID = "com.velvevo.src.search.exp.Not";

	@Override
	public String getIdExp() {
		return ID;
	}

}
