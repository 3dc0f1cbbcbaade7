/*
 * Relative-source contract: segment navigation, parent access, tree initialisation and a shared
 * null object.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHStockSpace;

public interface IWSourceRel extends IHSource{

	public static final IWSourceRel NULL = new WSourceRelNull ();

	
	public IWSourceRel wGetSource (String pUri, int pOffset) throws Exception;

	public IWSourceRel wGetParent();

	public IWSourceRel wInit(IHStockSpace pSpace, IWSourceRel pParent) throws Exception;
	
}
