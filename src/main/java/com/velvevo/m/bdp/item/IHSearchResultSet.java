/*
 * Cursor over search results: hNext advances it, hGetCurrentItem reads the current row, and
 * hCloseResultSet closes it.
 */
package com.velvevo.m.bdp.item;

public interface IHSearchResultSet {

	short hGetResultFormat() throws Exception;
	
	Object hGetCurrentItem() throws Exception;
	
	boolean hNext() throws Exception;
	
	void hCloseResultSet() throws Exception;
	
}
