/*
 * Search expression identified by a fixed ID string; initFromXml reads no attributes and returns
 * no fragment handler.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class All extends ExpBase {

	public static String ID = "com.velvevo.src.search.exp.All";

	@Override
	public String getIdExp() {
		return ID;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		return null;
	}

}
