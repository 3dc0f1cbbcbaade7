/*
 * A front end whose rights are a fixed value given at construction, 255 unless set, instead of the
 * back-end element's rights. Children created by wGetChild carry the same value down the tree.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceServer;

public class WSourceRelFrontEndWithRights  extends WSourceRelFrontEnd {


	protected int fRights = 255;
	
	public WSourceRelFrontEndWithRights(IHSourceServer pBackEnd, String pUriBackEnd, int pRights) {
		super(pBackEnd, pUriBackEnd);
		fRights = pRights;
	}

	public WSourceRelFrontEndWithRights(IHSourceServer pBackEnd, String pUriBackEnd, IHAliasResolver pAlias, int pRights) {
		super(pBackEnd, pUriBackEnd, pAlias);
		fRights = pRights;
	}

	protected IWSourceRel wGetChild (String pName) throws Exception {
		return new WSourceRelFrontEndWithRights(fBackEnd, new StringBuffer (fBackEndUri.length()+1+pName.length())
			.append(fBackEndUri).append('/').append(pName).toString(), fRights
			).wInit(fStockSpace, this);
	}

	public int hGetRights() throws Exception {
		return fRights;
	}

}
