package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemUpdatesListener;
import com.velvevo.m.bdp.item.UriEvent;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.mem.IMemoryOwner;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains an internal representation of all comment actions.
 * A comment action stack is made of two components :
 * - First, the comment action, an internal representation of the atomic operation on comments, 
 * - Then, the date of the last use of the stack. If the stack is inactive and become too old, the clean up will discard the stack.
 * 
 *
 */
public class CommentActionsStack implements IMemoryOwner, IItemUpdatesListener, IWspHandlerListener{
	
	/**
	 * The time interlapse after which a global clean up is made.
	 * By default, the interlapse is set to 5 hours
	 */
	public static int sGlobalCleanUpInterlapse = 5 * (3600 * 1000); 
	
	/**
	 * The time interlapse during which the comment actions stack is set to be cleaned
	 */
	public static int sMapCleanUpInterlapse = 10 * (3600 * 1000);
	
	/**
	 * The duration before an action stack is destroyed
	 */
	public static int sEntryExpirationDuration = 20 * (3600 * 1000);
	
	
	/**
	 * The map containing one CommentActionMap per workspace. 
	 * It is a map containing the list of all the comment action instance (one per comment).
	 */
	protected Map<String, CommentActionWorkspaceMap> fMaps = null;
	
	/**
	 * The last time when a global clean up was done
	 */
	protected long fGlobalLastCleanUp;
	

	/**
	 * This static inner class represents a sequence of changes on the comments of an item.
	 * 
	 * 
	 */
	protected static  class CommentActionList extends ArrayList<CommentAction>{
		
		/**
		 * The time when this action stack was last used. (When it is creating it initialize the attribute too)
		 */
		protected long fLastUsed;
		
		/**
		 * Set before a comment change is written to the item; itemUpdated clears it on the
		 * matching update, and an update arriving while it is false discards the whole list.
		 */
		protected boolean fToBeUpdated = false;
		
		/**
		 * Its constructor
		 */
		public CommentActionList() {
			this.fLastUsed = System.currentTimeMillis();
		}
		
		/**
		 * Must be set to true before addCommentAction, which otherwise throws.
		 */
		public void setToBeUpdated(boolean pToBeUpdated) {
			this.fToBeUpdated = pToBeUpdated;
		}
		
	}
	
	/**
	 * This static inner class is basically a stack of comment actions by workspace. 
	 * When its lastCleanUps attribute is too old it is cleaned.
	 * 
	 *
	 */
	protected static class CommentActionWorkspaceMap extends HashMap<String,CommentActionList>{
		
		/**
		 * The time of the last clean ups of the table.
		 */
		protected long fLastCleanups = 0;
		
		/**
		 * Its constructor
		 */
		public CommentActionWorkspaceMap() {
			// Starts the clean-up clock at creation, so a new map is first cleaned only after
			// sMapCleanUpInterlapse.
			this.fLastCleanups = System.currentTimeMillis();
		}
		
	}

	
	/**
	 * Its constructor.
	 */
	public CommentActionsStack() {
		this.fMaps = new HashMap<String, CommentActionsStack.CommentActionWorkspaceMap>();
		this.fGlobalLastCleanUp = System.currentTimeMillis();
	}
	
	/**
	 * Cleans up the workspace maps that were not cleaned for too long
	 * @param pWspCode
	 * @param pSrcNodes
	 * @throws Exception
	 */
	protected void regularCleanUp(String pWspCode, List<ISrcNode> pSrcNodes) throws Exception {
		long vCurrentTime = System.currentTimeMillis();
		// Only runs once sGlobalCleanUpInterlapse has passed; fGlobalLastCleanUp is not updated
		// here, so once that time has passed every call walks all workspace maps.
		if(vCurrentTime > this.fGlobalLastCleanUp + CommentActionsStack.sGlobalCleanUpInterlapse){
			Object[] vWspKeys = null;
			// Getting the list of maps to clean
			synchronized(this.fMaps){
				// Keys are copied under the lock so the loop can release fMaps while cleaning each
				// map.
				vWspKeys = this.fMaps.keySet().toArray();
			}
			for(int i=0;i < vWspKeys.length; i++) {
				CommentActionsStack.CommentActionWorkspaceMap vCAWM = null;
				synchronized(this.fMaps) {
					vCAWM = this.fMaps.get(vWspKeys[i]);
				}
				// A map removed in the meantime comes back null and is skipped.
				if(vCAWM != null && vCurrentTime > vCAWM.fLastCleanups + CommentActionsStack.sMapCleanUpInterlapse){
					// Lists unused for longer than sEntryExpirationDuration are discarded, e.g. 20
					// hours with the defaults.
					cleanupMap(vCAWM,vCurrentTime - CommentActionsStack.sEntryExpirationDuration);
					vCAWM.fLastCleanups = vCurrentTime;
				}
			}
		}
	}
	
	
	/**
	 * This method compares a comment action stack with a given timestamp. It operates as follows :
	 *  - If the oldest action has a timestamp not older than the provided one, null is returned.
	 *  - Otherwise, this CommentActionList is browsed from the most recent to the oldest, as long as the actions are later than the provided time stamp :
	 *  	- if the initial action is reached, null is returned.
	 *  	- else the incoming origin path is made to fit the action and the action is kept in the result.
	 *  
	 * @param pCAL The concerned comment action list. It represents the list of actions made on the SCENARI comment list.
	 * @param pOripath The incoming origin path.
	 * @param pTimeStamp The last synchronisation time
	 * @return The actions applied since the time stamp, or null if the stack in memory cannot be used
	 * @throws Exception if no origin path can fit the current modification.
	 */
	protected CommentActionList trackOripathEvolutions(CommentActionList pCAL, long pTimeStamp, OriPath pOripath) throws Exception {
		CommentActionList vLastCAL = new CommentActionList();
		// Cases where in memory operation concerns too much old updates, the entry is considered as obsolete and returns null
		if(pCAL != null && pCAL.get(0).getTimeStamp() < pTimeStamp){
			for(int i = pCAL.size() -1 ; i >= 0; i--){
				CommentAction vCA = pCAL.get(i);
				// Actions are appended with increasing timestamps, so the walk from the end stops
				// at the first action not later than pTimeStamp.
				if(pTimeStamp < vCA.getTimeStamp()){
					// Reaching the sINIT action means the history does not go back far enough to
					// pTimeStamp.
					if(vCA.getAction() == CommentAction.sINIT){
						return null;
					}
					if(pOripath != null){
						// pOripath is modified in place, newest action first; the first action
						// that touches a deleted or updated comment aborts the whole evolution.
						if (!pOripath.updatePath(vCA.getAction(),vCA.fOripath)){
							throw new Exception("This originpath point a previously deleted or updated SCENARI comment.");
						} else{
							vLastCAL.add(vCA);
						}
					}
				} else {
					break;
				}
				
			}
		}else {
			return null;
		}
		// Actions are in newest-first order; the list is empty when pOripath is null.
		return vLastCAL;
	}
	
	
	/**
	 * Add a comment action in the stack 
	 * @param pCAL the concerned comment action list. 
	 * @param pAction the comment action to add
	 * @throws Exception when the list is not marked as to be updated.
	 */
	protected void addCommentAction(CommentActionList pCAL, CommentAction pAction) throws Exception{
			
		// If the list is not waiting for an update, the item was modified elsewhere
		if(!pCAL.fToBeUpdated){
			throw new Exception("The item was modified in Scenari during commenting process. Unable to deal with its comments");
		}
		// The timestamp is taken at insertion, so list order matches timestamp order, which
		// trackOripathEvolutions and getCommentActionSinceTimeStamp rely on.
		long pCurrentTimeStamp = System.currentTimeMillis();
		pAction.setTimeStamp(pCurrentTimeStamp);
		pCAL.add(pAction);
		pCAL.fLastUsed = pCurrentTimeStamp;
		
	}
	
	/**
	 * Get all the comment actions from a given time stamp. If the oldest action of the stack is not older than the time stamp, the method returns null (the stack is not synchronized).
	 * @param pComments The concerned comment action list. It represents the list of actions made on the SCENARI comment list.
	 * @param pTimeStamp The provided timestamp. 
	 * @return A List containing all the comment actions saved in the stack that are more recent than the time stamp, or null
	 * @throws Exception never
	 */
	protected CommentActionList getCommentActionSinceTimeStamp(CommentActionList pComments, long pTimeStamp) throws Exception{
		
		CommentActionList vResult = new CommentActionList();
		// Same rule as trackOripathEvolutions: the sINIT action at index 0 must be older than
		// pTimeStamp, otherwise null.
		if(pComments != null && pComments.get(0).getTimeStamp() < pTimeStamp){
			for(int i = pComments.size() - 1;i >= 0;i--) {
				if(pComments.get(i).getTimeStamp() > pTimeStamp){
					// Strictly later only; an action stamped exactly at pTimeStamp counts as
					// already seen. Results are newest-first.
					vResult.add(pComments.get(i));
				} else{
					break;
				}
			}
		} else{
			return null;
		}
		
		return vResult;
	}
	
	
	/**
	 * This method will empty the saved comment stacks, according to their age. The memory error priority (from 1 to 10) determine how severe the action will be :
	 * - A priority of 10 corresponds to a total destruction of the saved stacks.
	 * - A priority of 7, 4 or 1 corresponds to a removal of the most inactive stacks.
	 * @return The size reduction of the saved stacks. If the priority is not a multiple of 3 plus 1, does nothing and return 0.
	 * @throws Exception never.
	 */
	@Override
	public long freeMemory(int pPriority) throws Exception {
		// Highest priority: everything is dropped.
		if (pPriority == 10){
			long vSize = 0;
			// Synchronized on fMaps and on each workspace map, like the other accesses.
			synchronized(this.fMaps){
				for(CommentActionsStack.CommentActionWorkspaceMap vTable : this.fMaps.values()) {
					synchronized(vTable){
						vSize += vTable.size();
						vTable.clear();
					}
				}
				this.fMaps.clear();
			}
			// A rough estimate of 150 bytes per list; it is not measured.
			return vSize * 150;
		} else if (pPriority % 3 == 1){
			long vSize = 0;
			List<CommentActionsStack.CommentActionWorkspaceMap> vTables;
			synchronized(this.fMaps){
				vTables = new ArrayList<CommentActionsStack.CommentActionWorkspaceMap>(this.fMaps.values());
			}
			for(CommentActionsStack.CommentActionWorkspaceMap vTable : vTables) {
				// Expiry age is 30 minutes times (10 - priority): 4.5 hours at priority 1, 3 hours
				// at 4, 1.5 hours at 7.
				vSize += cleanupMap(vTable, System.currentTimeMillis() - (1000 * 60 * 30 * (10-pPriority)));
			}
			return vSize;
		}
		return 0;
	}
	
	/**
	 * This method destroy unused comment actions list from a workspace map 
	 * @param pCAWM
	 * @param pOlderThan The limit date. All lists that were last used before this date will be discarded.
	 * @return The number of octo bytes released (just for sane stats).
	 */
	protected long cleanupMap(CommentActionWorkspaceMap pCAWM, long pOlderThan){
		long vCount = 0;
		Object[] vRefUris;
		// Keys are copied so each entry can be checked under its own lock without holding the map
		// for the whole pass.
		synchronized(pCAWM){
			vRefUris = pCAWM.keySet().toArray();
		}
		for (int i=0; i< vRefUris.length; i++){
			CommentActionList vCAL;
			synchronized(pCAWM){
				// The entry may have been removed since the copy; null is skipped.
				vCAL = pCAWM.get(vRefUris[i]);
			}
			if (vCAL != null){
				synchronized(vCAL){
					if(vCAL.fLastUsed <= pOlderThan){
	    				// Estimate of 60 bytes per list plus 30 per action, not a measurement.
	    				vCount += 60 + (vCAL.size() * 30);
	    				synchronized(pCAWM) {
	    					pCAWM.remove(vRefUris[i]);
	    				}
					}
				}
			}
		}
		return vCount;
	}
	
	
	/**
	 * Get the comment action list for this document thanks to the workspace and the document URI it is contained in
	 * @param pWspCode used to retrieve the correct map
	 * @param pRefUri  used to retrieve the correct comment list
	 * @return The list of all comment actions, or null if none is referenced yet
	 */
	protected CommentActionList getCommentActionList(String pWspCode, String pRefUri ) {
		CommentActionList vCAL = null;
		CommentActionWorkspaceMap vCAWM;
		synchronized(this.fMaps){
			vCAWM = this.fMaps.get(pWspCode);
		}
		if(vCAWM != null){
			synchronized(vCAWM){
				vCAL = vCAWM.get(pRefUri);
			}
		}
		return vCAL;
	}
	

	/**
	 * On an item update, the CommentActionList of the item loses its "to be updated" mark, or is discarded if it was not marked.
	 * On an item removal, the CommentActionList of the item is discarded.
	 */
	@Override
	public void itemUpdated(UriEvent pEvent) {
		// The workspace code here must match the key given to addWorkspace for the lookups to find
		// the map.
		String vWspKey = pEvent.fWsp.getWspDefinition().getWspCode();
		// The source id is preferred over the source URI as the key, so initTables must be called
		// with the same form.
		String vRefUri = ((pEvent.fIdItem!=null)? pEvent.fIdItem : pEvent.fUriItem);
		if (pEvent.fTypeEvent == UriEventType.TYPE_EVENT_UPDT) {
			CommentActionWorkspaceMap vCAWM;
			synchronized(this.fMaps){
				vCAWM = this.fMaps.get(vWspKey);
			}
			if (vCAWM == null) return;
			CommentActionList vCAL;
			synchronized(vCAWM){
				vCAL = vCAWM.get(vRefUri);
			}
			if (vCAL == null) return;
			// An awaited update only consumes the mark; any other update means the item changed
			// outside the commenting process and its history is dropped.
			if (vCAL.fToBeUpdated) {
				vCAL.fToBeUpdated = false;
			} else {
				synchronized(vCAWM){
					vCAWM.remove(vRefUri);
				}
			}
		} else if (pEvent.fTypeEvent == UriEventType.TYPE_EVENT_RM){
			CommentActionWorkspaceMap vCAWM;
			synchronized(this.fMaps){
				vCAWM = this.fMaps.get(vWspKey);
			}
			if (vCAWM == null) return;
			synchronized(vCAWM){
				vCAWM.remove(vRefUri);
			}
		}
			
		
	}
	
	/**
	 * If not already done, the method adds an entry for the concerned workspace in the included action maps, and notes that the workspace must listen for modifications
	 * @param pWspKey
	 * @param pWorspace
	 */
	protected void addWorkspace(String pWspKey, IHWorkspace pWorspace) {
		// Unknown workspace: the dialog reports it (findSrcs), there is nothing to listen to.
		if (pWorspace == null) return;
		boolean vInserted = false;
		synchronized(fMaps){
			// The check and the insert share one lock, so a workspace is inserted once and the
			// listener is registered only once.
			if(!fMaps.containsKey(pWspKey)){
				this.fMaps.put(pWspKey, new CommentActionsStack.CommentActionWorkspaceMap());
				vInserted = true;
			}
		}
		if (vInserted) {
			// Registered outside the lock so the workspace call does not run while fMaps is held.
			pWorspace.addItemUpdatesListener(this);
		}
	}
	
	
	/**
	 * Inserts an entry in the action list table referencing the new entry incoming without discarding other processes if the entry was already referenced
	 * @param pWspKey
	 * @param pRefUri
	 * @return the table of actions ( a list with the null initial action)
	 */
	
	protected CommentActionList initTables(String pWspKey, String pRefUri) {
		CommentActionList vCAL = null;
		CommentActionWorkspaceMap vCAWM = null;
		synchronized(fMaps){
			vCAWM = this.fMaps.get(pWspKey);
		}
		// Returns null when addWorkspace has not been called for pWspKey.
		if(vCAWM != null){
			synchronized(vCAWM){
				vCAL = vCAWM.get(pRefUri);
				if(vCAL == null) {
					vCAL = new CommentActionList();
					// Every list starts with an unstamped sINIT action, which marks how far back
					// the history goes.
					vCAL.add(new CommentAction(CommentAction.sINIT,null,null));
					vCAWM.put(pRefUri,vCAL);
				} else {
					// Refreshing fLastUsed keeps an existing list from expiring while it is in
					// use.
					vCAL.fLastUsed = System.currentTimeMillis();
				}
			}
		}
		return vCAL;
	}

	@Override
	public void onWspHandlerEvent(WspHandlerEvent pEvent) {
		// On unload the listener is removed and the workspace's lists are dropped, under the lock
		// of fMaps like the other accesses.
		if (pEvent.getEventType() == WspHandlerEvent.TYPE_WILLBEUNLOADED) {
			pEvent.getWspHandler().getWsp().removeItemUpdatesListener(this);
			synchronized(this.fMaps){
				this.fMaps.remove(pEvent.getWspHandler().getCode());
			}
		}
		
	}
	
	
}
