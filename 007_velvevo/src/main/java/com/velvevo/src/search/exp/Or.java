/*
 * Search expression that only supplies its fixed ID; child-list handling comes from
 * ExpListSubBase.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpListSubBase;

public class Or extends ExpListSubBase {

	public static String ID = "com.velvevo.src.search.exp.Or";

	@Override
	public String getIdExp() {
		return ID;
	}

}
