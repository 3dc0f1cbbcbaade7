package eu.velvevo.wsp.service.comment;

import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is a representation of a comment thread. The comments of the thread are linked with a origin path (to know where in the document the comments apply to) and
 * a excluded thread boolean to know if a comment of the comment thread change its scope. (In other words, if the first comment need to be override or not) 
 */
@SuppressWarnings("serial")
public class CommentThread  extends ArrayList<ScComment> {

	/**
	 * The oripath linked to the comment thread
	 */
	protected String fOriPath;
	
	/**
	 * The thread closed boolean
	 */
	protected boolean fClosed;
	
	/**
	 * The sync field, representing the statut of the comment thread. It can be :
	 * 	- added by the client
	 * 	- removed by the server
	 * 	- in the list sent to the client
	 */
	protected char fStatut;
	
	/**
	 * The boolean representing if the comment thread is a excluded thread or not. An excluded thread is a thread where the first comment do no longer cover the exact same scope.
	 * Its comments and closed state are not serialized in JSON.
	 */
	protected boolean fExcludedThread;
	
	/**
	 * Comment Thread sync statut for a thread in the list sent to the client.
	 */
	public static char sSTATUT_LIST = '=';
	
	/**
	 * Comment Thread sync statut. Is given by the client to identify the threads that he may receive back
	 */
	public static char sSTATUT_ADD = '+';
	
	/**
	 * Comment Thread sync statut. Is given by the server to the client when a thread if supposed to be erased
	 */
	public static char sSTATUT_REMOVE = '-';
	
	/**
	 * Comment Thread sync statut for an updated thread.
	 */
	public static char sSTATUT_UPDATE = '~';
	
	/**
	 * Empty constructor, used by the parser
	 */
	public CommentThread(){
		// Only this constructor sets the sync statut; the other one leaves it as the char 0 until
		// setStatut is called.
		super();
		fStatut = CommentThread.sSTATUT_LIST;
	}
	
	/**
	 * Default constructor, sets the oripath of the comment thread, and initialize the closed and excluded fields
	 * @param pOriPath The oripath linked to the thread
	 */
	public CommentThread(String pOriPath){
		// This constructor does not set fStatut, so JSON output carries the char 0 until setStatut
		// is called.
		fOriPath = pOriPath;
		fClosed = false;
		fExcludedThread = false;
	}
	
	
	
	/**
	 * Sets the oripath value
	 * @param pOriPath The oripath
	 */
	public void setOriPath(String pOriPath){
		
		fOriPath = pOriPath;
		
	}
	
	/**
	 * Gets the oripath value
	 * @return The oripath
	 */
	public String getOriPath(){
		
		return fOriPath;
		
	}
	
	/**
	 * Sets the closed field
	 * @param pClosed The boolean to set
	 */
	public void setClosed(boolean pClosed){
		
		fClosed = pClosed;
		
	}
	
	/**
	 * Gets the closed field
	 * @return the closed boolean value
	 */
	public boolean getClosed(){
		
		return fClosed;
		
	}
	
	/**
	 * This function transforms the comment thread into a JSON format data
	 * @param pJson JSON Serializer
	 * @throws Exception
	 */
	public void toJson(IJsonSerializer pJson) throws Exception{
		pJson.startObject();
		pJson.key("sync");
		pJson.val(fStatut);
		pJson.key("oriPath");
		pJson.valString(fOriPath);
		pJson.key("excludedThread");
		pJson.valBoolean(fExcludedThread);
		// Excluded threads send only sync, oriPath and the flag, with no comments.
		if(!fExcludedThread){
			pJson.key("threadClosed");
			pJson.valBoolean(fClosed);
			pJson.key("comments");
			pJson.startArray();
			Iterator<ScComment> vIterator =	this.iterator();
			while (vIterator.hasNext()) {
				vIterator.next().toJson(pJson);
			}
			pJson.endArray();
		}		
		pJson.endObject();
		
	}	
	
	/**
	 * This function transform the comment thread into XML format
	 * @return the thread in XML format
	 */
	public String toXml(){
		try {
			// The builder comes from a pool and goes back in getStringAndFreeStringBuilder; if an
			// exception is thrown before that it does not go back.
			StringBuilder vSb = PoolBuffers.popStringBuilder();
			XmlWriterAppendable vW =  new XmlWriterAppendable(vSb);		
			vW.writeStartTag("comment");
			// Same namespace as CommentSaxHandler.sCommentNamespace, so output can be parsed back
			// by it.
			vW.writeAttribute("xmlns", "velvevo.eu:comment:1.0");
			vW.writeAttribute("type", "thread");
			vW.writeAttribute("threadClosed", Boolean.toString(fClosed));
			vW.writeEndOpenTag();
			
    		for(ScComment vComment : this) {
    			vComment.toXml(vW);
    		}
    		vW.writeCloseTag("comment");
			return PoolBuffers.getStringAndFreeStringBuilder(vSb);
		} catch (Exception e) {
			// Wrapped as unchecked so toXml does not declare exceptions.
			throw TunneledException.wrap(e);
		}
	}
	
	/**
	 * Sets the statut field
	 * @param pStatut the statut to set
	 */
	public void setStatut(char pStatut){
		fStatut = pStatut;
	}
	
	/**
	 * Gets the excluded thread's field value
	 * @return The excluded thread value
	 */
	public boolean isExcludedThread(){
		return fExcludedThread;
	}
	
	/**
	 * Sets the excluded thread field
	 * @param pExcludedThread
	 */
	public void setExcludedThread(boolean pExcludedThread){
		fExcludedThread = pExcludedThread;
	}
	
	/**
	 * Closes the thread on "close", opens it on "open", toggles it otherwise
	 * @param pAction
	 */
	public void checkThread(String pAction){
		// Any other value, null included, toggles the state.
		if (pAction != null && pAction.equals("close")) fClosed = true;
		else if (pAction != null && pAction.equals("open")) fClosed = false;
		else fClosed = !fClosed;
	}
	
}
