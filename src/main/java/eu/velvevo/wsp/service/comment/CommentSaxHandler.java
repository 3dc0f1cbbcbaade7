package eu.velvevo.wsp.service.comment;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 *The Class CommentSaxHandler parses a comment thread to build it as a CommentThread object
 */
public class CommentSaxHandler extends DefaultHandler	{
	
	/**
	 * Current thread built by the parser
	 */
	protected CommentThread fCurrentCommentThread = null;
	
	/**
	 * Current comment built by the parser
	 */
	protected ScComment fCurrentComment = null;
	
	/**
	 * Namespace for the comment attributes and the tag itself
	 */
	public static String sCommentNamespace = "velvevo.eu:comment:1.0";
	
	/**
	 * Only the comment tag and the thread-closed attribute are checked in startElement; the other
	 * names are the attributes read from nested comment elements.
	 */
	public static String sCommentTagName =							"comment";
	public static String sCommentCreationTimeAttributeName =		"creationTime";
	public static String sCommentUpdateTimeAttributeName = 			"updateTime";
	public static String sCommentUpdatedByAttributeName =			"updatedBy";
	public static String sCommentUserAttributeName = 				"author";
	public static String sCommentCheckAttributeName = 				"threadClosed";
		
	
	/**
	 * Gets the reference to the comment thread
	 * @return the current comment thread when done
	 */
	public CommentThread getCommentThread(){
		return fCurrentCommentThread;
	}

	/**
	 * Called when an element starts to be parsed. Here we intercept the comment elements and we create a new CommentThread when needed
	 */
	@Override
	public void startElement(String pUri, String pLocalName, String pQName,	Attributes pAttributes) throws SAXException {
		
		// The first namespaced comment element is taken as the thread; any later comment element,
		// whatever its namespace, starts a comment.
		if(pUri.equals(sCommentNamespace) && pLocalName.equals(sCommentTagName) && fCurrentCommentThread == null){
			
			fCurrentCommentThread = new CommentThread();
			// A missing attribute parses as false, so the thread is open by default.
			fCurrentCommentThread.setClosed(Boolean.parseBoolean(pAttributes.getValue(sCommentCheckAttributeName)));
			
		} else if(pLocalName.equals(sCommentTagName)){
			
			// A new nested comment replaces an unfinished one, so nested comments are not kept.
			fCurrentComment = new ScComment(pAttributes.getValue(sCommentUserAttributeName),pAttributes.getValue(sCommentCreationTimeAttributeName));
			fCurrentComment.setUpdateTime(pAttributes.getValue(sCommentUpdateTimeAttributeName));
			fCurrentComment.setUpdatedBy(pAttributes.getValue(sCommentUpdatedByAttributeName));
			
		}
		
	}

	/**
	 * Called when an element end of parsing. Here we finalize the current comment operations if ending comment's tag is matched
	 */
	@Override
	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {

		// Only a namespaced closing tag stores the comment; a closing thread tag finds no current
		// comment and is ignored.
		if(fCurrentComment != null && (pUri.equals(sCommentNamespace) && pLocalName.equals(sCommentTagName))){
			
			fCurrentCommentThread.add(fCurrentComment);
			fCurrentComment = null;
			
		}
	}

	/**
	 * Called when intern text is encountered by the parser (content for read component). If all conditions are valid, we add the content to the comment
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Text can arrive in several chunks for one comment, so it is appended rather than set.
		if(fCurrentComment != null && fCurrentCommentThread != null){
			fCurrentComment.addContent(new String(ch,start,length));
		}
		
	}
	
	
}
