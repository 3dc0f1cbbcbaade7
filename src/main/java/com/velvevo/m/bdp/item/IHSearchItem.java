/*
 * Search over items. It counts or runs within a transaction, caps the number of results, and can
 * save its definition as XML or load it through a SAX handler.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import org.xml.sax.ContentHandler;

public interface IHSearchItem {
   

	/**
	 * The result format picks what each row of the result set holds: a full item, a definition, a
	 * versioned definition, or a versioned resource definition.
	 */
	public static final short FORMAT_RESULT_ITEM = 1;
	public static final short FORMAT_RESULT_ITEMDEF = 2;
	public static final short FORMAT_RESULT_ITEMDEFVERS = 3;
	public static final short FORMAT_RESULT_ITEMDEFVERSRES = 4;
	
	public int hCountItems(IHTransaction pTrans) throws Exception;
	
	public IHSearchResultSet hSearchItems(short pFormat, String pBodySqlRes, String pBodySqlOrder, IHTransaction pTrans) throws Exception;
	
	
	public void hSetExpLib(IHSearchExpLib pExpLib) throws Exception;
	
	public void hSetMaxResults(int pNb) throws Exception;
	
	public int hGetMaxResults();
	
	public void hWriteXmlSearch(IHXmlWriter pWUtilSax)  throws Exception;
	
	public ContentHandler hGetSaxHandlerForLoad();

}
