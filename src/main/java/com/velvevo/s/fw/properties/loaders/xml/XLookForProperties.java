/*
 * Scans an XML properties file for the one "properties" element that matches a given type, code
 * and level. On a match, it creates the handler class registered for that type, gives it the
 * reader and sets itself as parent, switches the reader to that handler and replays the start tag.
 * When that handler finishes the section, it switches the reader back here. If the document ends
 * with no match, parsing fails with a SAXException. xSetXmlReader must be called before parsing
 * starts.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Le l'objet qui se recherche une section de properties dans un fichier de properties en XML.
 */
public class XLookForProperties extends DefaultHandler {

	private String fType = null;

	private String fCode = null;

	private int fLevel = 0;

	protected XMLReader fXMLReader = null;

	/**
	 * Set on a match even when the type has no registered handler, so endDocument does not throw
	 * in that case.
	 */
	private boolean fFind = false;

	public XLookForProperties(String pType, String pCode, int pLevel) {
		fType = pType;
		fCode = pCode;
		fLevel = pLevel;
		fFind = false;
	}

	@Override
	public void endDocument() throws SAXException {
		if (!fFind) {
			throw new SAXException("Properties " + fCode + " with level " + fLevel + " is not found.");
		}
	}

	@Override
	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
		// The level is parsed only after code and type match. On such a tag, a missing or
		// non-numeric level throws NumberFormatException out of this method.
		if (pLocalName.equals("properties") && fCode.equals(pAttributes.getValue("code"))
				&& fType.equals(pAttributes.getValue("type"))
				&& (fLevel == Integer.parseInt(pAttributes.getValue("level")))) {
			fFind = true;
			Class vClass = HPropertiesLoaderXML.wGetSaxHandlerClass(fType);
			if (vClass == null) {
				HLogMgr.hPublishException("Properties Type " + fType + " is unknown.");
			} else {
				WPropertiesSaxHandler vSaxHandler = null;
				try {
					vSaxHandler = (WPropertiesSaxHandler) vClass.newInstance();
					vSaxHandler.xSetXmlReader(fXMLReader);
					vSaxHandler.xSetParent(this);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, "Exception occured during instantiation class '" + vClass.getName() + "'.");
				}
				fXMLReader.setContentHandler(vSaxHandler);
				// Replaying the start tag lets the new handler see the opening "properties" tag
				// and open the section itself.
				vSaxHandler.startElement(pUri, pLocalName, pQName, pAttributes);
			}
		}
	}

	public void xSetXmlReader(XMLReader pReader) {
		fXMLReader = pReader;
	}

}
