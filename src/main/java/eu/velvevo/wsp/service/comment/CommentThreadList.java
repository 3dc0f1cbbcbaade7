package eu.velvevo.wsp.service.comment;

import java.util.ArrayList;

/**
 * Just a arrayList encapsulation for comment threads. Used to distinguish two list of threads and to allow association of a timestamp
 *
 */
@SuppressWarnings("serial")
public class CommentThreadList extends ArrayList<CommentThread> {

	/**
	 * last time a modification was made on the actual list of comments for a given document (given by a Uri).
	 */
	protected long fTimeStamp;
	
	/**
	 * return the last time a modification was made on the actual list of comments for a given document (given by a Uri).
	 * @return the timestamp
	 */
	public long getTimeStamp(){
		// Stays 0 until setTimeStamp is called.
		return fTimeStamp;
	}
	
	/**
	 * sets the last timeStamp value
	 * @param pTimeStamp The timestamp to set
	 */
	public void setTimeStamp(long pTimeStamp){
		fTimeStamp = pTimeStamp;
	}
	
	
}
