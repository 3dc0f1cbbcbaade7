package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpListSubBase;

/**
 * And sur les expressions (les exps internes sont implicitement ANDées)
 * <br>ex: SQL WHERE IP='ee' AND nom LIKE 'ZZ'
 * <br>ex: Query File type=#xml AND namespace='xxx'
 */
public class And extends ExpListSubBase {

	public static String ID = "And";
	
	/**
	 * Only the identifier is defined here; handling of the sub-expression list comes from
	 * ExpListSubBase.
	 */
	@Override
	public String getIdExp() {
		return ID;
	}
}
