package eu.velvevo.wsp.service.comment;

/**
 * This class represents a SCENARI item originator path.
 * An originator path has the following format : 
 * @{URI}@{Relative Way}@{Comment Order}
 * where {URI} is the URI of the original source.
 * {Relative Way} is the relative path from the original to the commented SCENARI element. It is encoded as a list of integers separated by "/".
 * {Comment Order} (optional) is the order of the comment, if the element has several comments.
 *
 */
public class OriPath {
	
	/**
	 * The ref URI of the commented file in Scenari Web.
	 */
	protected String fRefUri;
	
	/**
	 * The path of the commented element, relatively to its source element, as a list of integers.
	 */
	protected int[] fRelativePath;
	
	/**
	 * The rank of the comment in the set of the comments of the commented element.
	 * When the originator path has no comment order, it is sNO_RELATIVE_COMMENT_ORDER.
	 */
	protected int fRelativeCommentOrder;
	
		
	/**
	 * Static value for a comment that has no relative comment order (i.e. if fRelativeCommentOrder = sNO_RELATIVE_COMMENT_ORDER, 
	 * the comment is determined only by the fRelativePath attribute)
	 */
	public static int sNO_RELATIVE_COMMENT_ORDER = -1;
	
	
	
	/**
	 * Empty Constructor. Leaves all the fields empty.
	 */
	public OriPath(){
		fRefUri = null;
		fRelativePath = null;
		fRelativeCommentOrder = 0;
	}
	
	/**
	 * Constructor from an originator path. The originator path is split between its three sections: Ref URI, path way, and comment order.
	 * Warning: the comment order is optionnal; if it is missing the originator path has only two parts.
	 * @param pOriPath The string representing the originator path
	 * @throws Exception when the oripath cannot be parsed.
	 */
	public OriPath(String pOriPath) throws Exception{
		// Getting rid of the leading @
		if (pOriPath.startsWith("@")){
			// Only one leading @ is removed; a second would leave an empty URI part.
			pOriPath = pOriPath.substring(1);
		}
		// Mounting each part of the oripath
		String[] vOriPathTable = pOriPath.split("@");
		
		// Throws when the relative path part is missing; a fourth or later part is ignored, and
		// then no comment order is read.
		if(vOriPathTable.length < 2) throw new Exception("Unable to parse OriPath");
		
		// The ref URI is the first part
		fRefUri = vOriPathTable[0];
		
		// The relative path is the 2nd part. We mount it progressively.
		String[] vRelativePath = vOriPathTable[1].split("/");
		fRelativePath = new int[vRelativePath.length];
		for(int i=0;i < vRelativePath.length;i++){
			// Throws NumberFormatException on a non-numeric step, for example an empty segment
			// from "a//b".
			fRelativePath[i] = Integer.parseInt(vRelativePath[i]);
		}
		// The comment order is 3rd part.
		if(vOriPathTable.length == 3){
			fRelativeCommentOrder = Integer.parseInt(vOriPathTable[2]);
		} else{
			// With no third part, -1 is sNO_RELATIVE_COMMENT_ORDER.
			fRelativeCommentOrder = -1;
		}		
		
	}
	
	/**
	 * Function used to get the "full" oripath : the three sections are back together 
	 * @return The string representing the oripath
	 */
	@Override
	public String toString(){
		String vResult = "@"+fRefUri+"@";
		for(int i = 0; i < fRelativePath.length;i++){
			vResult += fRelativePath[i];
			if(i != fRelativePath.length -1){
				vResult += "/";
			}
		}
		// The order is always written, so a path with no order is written with "@-1" and reads
		// back as the same value.
		vResult += "@"+fRelativeCommentOrder;
		return vResult;
	}
	
	/**
	 * Makes this oripath fit an action made on another oripath.
	 * When the other path points a preceding sibling at its last level, the index is incremented on creation and decremented on deletion.
	 * When both point the same element, the index or the comment order is shifted on creation, and a deletion or update of the pointed comment fails.
	 * In any other case, nothing happens.
	 * @param pAction The action made on pOriPath
	 * @param pOriPath The oripath the action was made on
	 * @return false if this oripath points a deleted or updated comment
	 */
	public boolean updatePath(int pAction, OriPath pOriPath){
		boolean vSuccess = true;
		// A path shorter than the action's path can only point an ancestor, which is not shifted.
		if(fRelativePath.length >= pOriPath.getRelativePath().length){
			
			/*  It goes over both oripaths as long as they are similar.*/
			for(int i = 0; i < pOriPath.getRelativePath().length && (i == pOriPath.getRelativePath().length - 1 || fRelativePath[i] == pOriPath.getRelativePath()[i]); i++){
				/* A preceding sibling at the last level was created or deleted */
				if(i ==  pOriPath.getRelativePath().length - 1 && fRelativePath[i] > pOriPath.getRelativePath()[i] && pOriPath.getRelativeCommentOrder() == OriPath.sNO_RELATIVE_COMMENT_ORDER){
					switch (pAction){
					case CommentAction.sCREATE: fRelativePath[i]++;			break;
					case CommentAction.sDELETE:	fRelativePath[i]--; 		break;
					}
				}
				/* Case where the paths are the same */
				else if(i ==  pOriPath.getRelativePath().length - 1 && fRelativePath[i] == pOriPath.getRelativePath()[i]){
					/* The action path has no relative comment order */
					if(pOriPath.getRelativeCommentOrder() ==  OriPath.sNO_RELATIVE_COMMENT_ORDER){
						switch (pAction){
							// Creating at the same element pushes this one to the next index: 2/3
							// becomes 2/4.
							case CommentAction.sCREATE: fRelativePath[i]++;			break;
							/* if the comment pointed is destroyed or updated, the instance is not to be used anymore */
							case CommentAction.sDELETE: vSuccess = false; 			break;
							// A path that has been deleted or updated cannot be mapped, so the
							// caller must discard it.
							case CommentAction.sUPDATE: vSuccess = false; 			break;
						}
					}
					/* Same path, preceding comment order */
					else if(pOriPath.getRelativeCommentOrder() < fRelativeCommentOrder){
						switch (pAction){
						case CommentAction.sCREATE: fRelativeCommentOrder++; 		break;	
						// Only comments before this one move it: order 3 with a deletion at order
						// 1 becomes 2.
						case CommentAction.sDELETE:	fRelativeCommentOrder--; 		break;
						}
					}
					/* Same path and same comment order. */
					else if(pOriPath.getRelativeCommentOrder() == fRelativeCommentOrder){
						switch (pAction){
						/* A new comment with this order has been created: the previous one goes down */
						case CommentAction.sCREATE: fRelativeCommentOrder++; 		break;
						case CommentAction.sDELETE:	vSuccess = false; 				break;
						case CommentAction.sUPDATE: vSuccess = false; 				break;
						}
					}
				}
			}
		}
		/* In any other cases, nothing happens. */
		return vSuccess;
	}
	
	
	/**
	 * @return the ref URI
	 */
	public String getRefUri(){
		return fRefUri;
	}
	
	/**
	 * @return the relative comment order
	 */
	public int getRelativeCommentOrder() {
		return fRelativeCommentOrder;
	}
	
	/**
	 * @return the relative path
	 */
	public int[] getRelativePath() {
		// Returns the internal array, and updatePath edits it in place, so callers share those
		// changes.
		return fRelativePath;
	}
	
	/**
	 * Get the relative path of the comment action, as it is represented in the oripath
	 * @return the relative path of the comment action as a string.
	 */
	public String getRelativePathAsString(){
		String pResult = "";
		for(int i = 0; i < fRelativePath.length;i++){
			pResult += fRelativePath[i];
			if(i < fRelativePath.length -1){				
				pResult += "/";
			}
		}
		return pResult;
	}
	
	/**
	 * Sets the ref URI field
	 * @param pRefUri The refUri to set
	 */
	public void setRefUri(String pRefUri) {
		fRefUri = pRefUri;
	}
	
	/**
	 * Sets the relative comment order field
	 * @param pRelativeCommentOrder the order to set
	 */
	public void setRelativeCommentOrder(int pRelativeCommentOrder) {
		fRelativeCommentOrder = pRelativeCommentOrder;
	}
	
	/**
	 * Sets the relative path field
	 * @param pRelativePath The relative path to save
	 */
	public void setRelativePath(int[] pRelativePath) {
		fRelativePath = pRelativePath;
	}
	
	
}
