/*
 * Entry point to an item store. It creates searches and request objects, opens and closes
 * transactions, gets or lists workspaces, creates workspace watchers and gives access to content.
 * Listeners registered here are told when a workspace is removed.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.transaction.IHTransaction;

import java.util.List;

public interface IHRepository {
	
	public static final String SPACE_ADMIN = "~system";
	public static final String CODE_SS_OF_SS = "root.ss.xml";
	public static final String ATTR_REF_NAME_SSPARENT = "parent";
	public static final String ATTR_STRING_NAME_FORMAT = "format";
	
	public IHSearchItem hCreateSearch(IHSearchExpLib pExpLib) throws Exception ;
	
   /**
    * Request objects are created from a Class, such as one of the IHReqItem sub-interfaces.
    */
   public IHReqItem hCreateReqItem(Class pReqItemType) throws Exception;
	public IHReqItNet hCreateReqItemNet(Class pReqItemType) throws Exception;
	   
	/**
	 * A transaction obtained here is handed back to hTransactionClose when work is done.
	 */
	public IHTransaction hTransactionOpen() throws Exception;
	public void hTransactionClose(IHTransaction pTransaction) throws Exception;
	
	/**
	 * pAutoCreate decides whether a workspace that is not found is created.
	 */
	public IHWorkspace hGetWorkspace(String pWspCode, boolean pAutoCreate) throws Exception;
	public int hListWorkspaces(List pTarget) throws Exception; 
	
	public IWspWatcher hCreateWspWatcher(String pWspCode) throws Exception;

	public IHContentAccess hGetContentAccess() throws Exception;


	
	public String hGetImplementation();
	
	
	/**
	 * Callback that receives the removed workspace through wspRemoved.
	 */
	public static interface IReposListener {
	   public void wspRemoved(IHWorkspace pWsp); 
	}
	
	public void addReposListener(IReposListener pWatcher);
	
	public void removeReposListener(IReposListener pWatcher);

   public void wUnload() throws Exception;
	
	public boolean isServerMode();

}
