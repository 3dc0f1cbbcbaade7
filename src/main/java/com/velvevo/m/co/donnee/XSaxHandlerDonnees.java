/*
 * Base for SAX handlers that build a component type's data items from XML elements carrying type,
 * href and mime attributes. xNewDonnee creates an item either from an external file named by href
 * or from the element itself. An item that does not read its own content becomes the current item,
 * and a text collector is attached to the XML reader to gather its text. xEndElementDonnee later
 * assigns that text and clears the current item. hSetContextDonnee must be called first, since the
 * href lookup and the prefix callbacks go through the context.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToText;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class XSaxHandlerDonnees extends HExtraitSaxHandler {

    public static final String TAG_DONNEE_ATT_TYPE  = "type";
    public static final String TAG_DONNEE_ATT_HREF  = "href";
    public static final String TAG_DONNEE_ATT_MIME  = "mime";

    
    protected IHContextDonnee          fContextDonnee = null;
    protected IHComposantType          fCompType = null;
    protected IWADonnee                fCurrentDonnee = null;

    protected HExtraitSaxHandlerToText fSaxHandlerToText = null;
	
	
	public XSaxHandlerDonnees(IHComposantType pCompType) { 
		fCompType = pCompType;
	}

	
	public void hSetContextDonnee(IHContextDonnee pContextDonnee)   {
		fContextDonnee = pContextDonnee;
	}

  protected void xEndElementDonnee(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
  	if (fCurrentDonnee!=null) {
  	  // When no text was collected the item still gets a call, with "", so it always receives a
  	  // value. Failures are logged rather than thrown, so parsing continues.
  	  if (fSaxHandlerToText.hGetStringBuilder().length()>0) {
  	    try{fCurrentDonnee.wSetValue(fCompType, fSaxHandlerToText.hGetStringBuilder().substring(0), fContextDonnee);} 
  	    catch (Exception ex) {HLogMgr.hPublishException(ex, "Echec lors de l'affectation du contenu d'une donnée de type "+fCurrentDonnee.getClass().getName());}
  	  } else {
  	    try{fCurrentDonnee.wSetValue(fCompType, "", fContextDonnee);} 
  	    catch (Exception ex) {HLogMgr.hPublishException(ex, "Echec lors de l'affectation d'une chaine vide ('') dans une donnée de type "+fCurrentDonnee.getClass().getName());}
  	  }
  	  fCurrentDonnee = null;
  	}
  }

  public IWADonnee xNewDonnee(Attributes pAttributes) throws SAXException{
  	IWADonnee vResult = null;
  	String vType = pAttributes.getValue(TAG_DONNEE_ATT_TYPE);
  	String vHRef = pAttributes.getValue(TAG_DONNEE_ATT_HREF);
  	String vMime = pAttributes.getValue(TAG_DONNEE_ATT_MIME);
  	// An empty href is handled like a missing one, and the item is built from the element content.
  	if (vHRef!=null && !vHRef.equals("")){
  	  // The file is looked up from the context's document source and handed to the manager with
  	  // the type and MIME.
  	  try {vResult =  HADonneeMgr.hNewDonneeParRef(vType, vMime, fCompType, fContextDonnee.hGetDocSource().hFindSourceFromFile(vHRef));}
  	  catch (Exception e) {throw (SAXException)HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '"+vType+"' et de ref externe '"+vHRef+"'."),HLogMgr.hGetMessage(e));}
  	} else {
  	  try {
    	  vResult = HADonneeMgr.hNewDonnee(vType, vMime, fCompType);
    	  if (!vResult.wSetValueParSaxHandler(fCompType, this, fContextDonnee)) {
    	  	fCurrentDonnee = vResult;
				  // The collector and its 256-character builder are made once and reused;
				  // resetting the length on the next line drops text left from the previous item.
				  if (fSaxHandlerToText==null) {fSaxHandlerToText = new HExtraitSaxHandlerToText();fSaxHandlerToText.hSetStringBuilder(new StringBuilder(256));}
				  fSaxHandlerToText.hGetStringBuilder().setLength(0);
				  // Attaches the collector to this handler's XML reader so the following element
				  // content is gathered into the builder that xEndElementDonnee reads.
				  fSaxHandlerToText.hSetXmlReader(fXMLReader, false);
  	    }
  	  }
  	  catch (Exception e) {throw (SAXException)HLogMgr.hAddMessage(new SAXException("Echec à l'ajout d'une donnée de type '"+vType+"'."    ),HLogMgr.hGetMessage(e));}
  	}
  	return vResult;
  }
  
	/**
	 * Prefix scopes are tracked in the context's resolver, which must be a PrefixResolverStatic;
	 * any other resolver type makes both callbacks fail with a ClassCastException.
	 */
	public void endPrefixMapping(String pPrefix) throws SAXException {
		((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).removePrefix(pPrefix);
	}
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
		((PrefixResolverStatic)fContextDonnee.hGetPrefixResolver()).addPrefix(pPrefix, pUri);
	}
}
