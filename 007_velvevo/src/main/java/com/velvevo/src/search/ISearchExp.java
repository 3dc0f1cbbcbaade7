package com.velvevo.src.search;

import com.velvevo.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public interface ISearchExp {

	String getIdExp();

	interface IExpVisitor {

		/**
		 * 
		 * @param pExp
		 * @return true pour visiter plus loins (dans un Or par exemple, visiter un premier enfant (qui retourne true) ne doit pas empcher de visiter le deuxime)
		 * @throws Exception
		 */
		boolean visitExp(ISearchExp pExp) throws Exception;
	}

	IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception;

	/**
	 * Passes on the visitor's continue flag, so false can stop visiting the remaining
	 * sub-expressions.
	 */
	boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception;

}
