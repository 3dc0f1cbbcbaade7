package eu.velvevo.wsp.service.comment;

/**
 * This class is an internal representation of an atomic comment operation.
 * It is used to determine how a comment's origin path has evolved.
 * 
 *
 */
public class CommentAction {
	
	
	/**
	 * An int representing an initialisation of the relative comment path (during a comment thread request).
	 * The values set as the relative path and relative comment order are the decoded values of the oripath of the incoming thread.
	 */
	public static final int sINIT = 0;
	

	
	/**
	 * An int representing a comment creation.
	 * The values set as the relative path and relative comment order are the values of the oripath of the created comment.
	 */
	public static final int sCREATE = 1;
	
	/**
	 * An int representing a comment deletion.
	 * The values set as the relative path and relative comment order are the values of the oripath of the deleted comment.
	 */
	public static final int sDELETE = 2;
	
	/**
	 * An int representing a comment edition.
	 * The values set as the relative path and relative comment order are the values of the oripath of the edited comment.
	 */
	public static final int sUPDATE = 3;
	
	/**
	 * An int representing a comment answer.
	 * The values set as the relative path and relative comment order are the values of the oripath of the created answer comment.
	 */
	public static final int sRESPOND = 4;
	
	
	/**
	 * The action set for this instance.
	 */
	protected int fAction;
	
	
	/**
	 * Internal representation of the commented SCENARI element's origin path.
	 */
	protected OriPath fOripath = null;
	
	
	/**
	 * The time of creation of this content. It is set by {@link CommentActionsStack#addCommentAction(CommentActionsStack.CommentActionList, CommentAction)} 
	 */
	protected long fTimeStamp;
	
	
	/**
	 * Thread the action was made on; null for the sINIT action placed by
	 * CommentActionsStack.initTables.
	 */
	protected CommentThread fCommentThread;
	
	
	/**
	 * The empty constructor of this class. The time stamp is set to -1.
	 */
	public CommentAction() {
		// A timestamp of -1 is older than any real time, so such an action is never counted as
		// made after a synchronisation time.
		this.fTimeStamp = -1;
	}
	
	/**
	 * Its constructor. The time stamp is updated by the CommentActionsStack when it is put in the memory
	 * @param pAction
	 * @param pOripath
	 * @param pCommentThread
	 */
	public CommentAction(int pAction, OriPath pOripath, CommentThread pCommentThread) {
		// The timestamp stays 0 here until addCommentAction stamps it; an sINIT action is never
		// stamped, so it is always the oldest entry of its list.
		this.fAction = pAction;
		this.fOripath = pOripath;
		this.fCommentThread = pCommentThread;
	}
	
	/**
	 * Update the action
	 * @param pAction
	 */
	public void setAction(int pAction) {
		this.fAction = pAction;
	}
	
	/**
	 * Update the origin path
	 * @param pOripath
	 */
	public void setOripath(OriPath pOripath) {
		this.fOripath = pOripath;
	}
	
	/**
	 * Update the time stamp to save the action
	 * @param pTimeStamp
	 */
	public void setTimeStamp(long pTimeStamp) {
		this.fTimeStamp = pTimeStamp;
	}
	
	/**
	 * Get the action attribute
	 * @return the action attribute
	 */
	public int getAction() {
		return this.fAction;
	}
	
	/**
	 * Get the origin path of the comment action.
	 * @return the origin path of the comment action
	 */
	public OriPath getOripath() {
		return this.fOripath;
	}
	
	/**
	 * Get the time stamp of the comment action
	 * @return the time stamp of the comment action
	 */
	public long getTimeStamp() {
		return this.fTimeStamp;
	}
	
	/**
	 * Returns the thread as given to the constructor or setter, possibly null.
	 */
	public CommentThread getCommentThread() {
		return fCommentThread;
	}
	
	public void setCommentThread(CommentThread pCommentThread) {
		this.fCommentThread = pCommentThread;
	}
	
	
}
