package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpNamedLinkBase;

/**
 * The expression if you want to browse the descendants. 
 * 
 */
public class LinkDesc extends ExpNamedLinkBase {

	public static String ID = "LinkDesc";
	
	/**
	 * Only the identifier is defined here; link handling is inherited from ExpNamedLinkBase.
	 */
	@Override
	public String getIdExp() {
		return ID;
	}
	
}
