/*
 * Gathers the XML content of one element into a pooled StringBuilder. When that element closes, it
 * gives the trimmed text to a data item through wSetValue and returns the builder to the pool.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandlerToXml;
import com.velvevo.s.fw.utils.HPoolBuffer;

import org.xml.sax.SAXException;

public class XSaxHandlerToXml extends HExtraitSaxHandlerToXml {
  
	protected IWADonnee       fDonnee = null;
	protected IHComposantType fCompType = null;
	protected IHContextDonnee fContextDonnee = null;

	public XSaxHandlerToXml(IWADonnee pDonnee, IHComposantType pCompType, IHContextDonnee pContextDonnee) {
		super();
		fDonnee = pDonnee;
		fCompType = pCompType;
		fContextDonnee = pContextDonnee;
		fStringBuilder = HPoolBuffer.get().hGetStringBuilder();
	}

  /**
   * At depth zero the value is assigned, and the builder goes back to the pool even if the
   * assignment fails. A failure is rethrown as a SAXException, and the superclass endElement is
   * then not reached.
   */
  public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException  {
  	if (fDepthTag==0) try{
  		fDonnee.wSetValue(fCompType, fStringBuilder.substring(0).trim(), fContextDonnee);
  	} catch (Exception e)                        {
  		throw (SAXException)HLogMgr.hAddMessage(new SAXException("Erreur au cours de l'affectation de la valeur à la donnee "+fDonnee),HLogMgr.hGetMessage(e));
  	} finally {
  	  HPoolBuffer.get().hFreeStringBuilder(fStringBuilder);
  	  fStringBuilder = null;
  	}
  	super.endElement(pNamespaceURI, pLocalName, pQName);
  }

  /**
   * Left empty, so the pooled builder set in the constructor cannot be replaced from outside.
   */
  public void hSetStringBuilder(StringBuilder pStringBuilder){}

}
