/*
 * Expression that selects every file; it has no parameters, so initFromXml reads nothing and
 * returns no child handler.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Pour sélectionner tous les fichiers  
 */
public class All extends ExpBase {

	public static String ID = "All";
	
	@Override
	public String getIdExp() {
		return ID;
	}

	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		return null;
	}
}
