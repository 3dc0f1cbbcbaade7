package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The expression if you want to browse the ascendants. 
 * 
 */
public class LinkAsc extends ExpNamedLinkBase {

	public static String ID = "LinkAsc";
	
	/**
	 * Only the identifier is defined here; link handling is inherited from ExpNamedLinkBase.
	 */
	@Override
	public String getIdExp() {
		return ID;
	}
	
}
