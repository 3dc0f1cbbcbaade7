/*
 * Decodes sections of type "Alone". All character data inside the section is gathered into one
 * string, and at an end tag it is stored on the properties object at the section level.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.alone.XPropAloneProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Le décodeur de section de properties uniques d'un fichier de properties en XML.
 */

public class XAloneSaxHandler extends WPropertiesSaxHandler {

	static {
		// Registration under "Alone" happens only when this class is initialized.
		HPropertiesLoaderXML.hRegisterSaxHandler("Alone", XAloneSaxHandler.class);
	}

	private String fValue = null;

	public XAloneSaxHandler(){
	}

	@Override
	public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
		if (null == fValue) {
			fValue = new String(pChar, pStart, pLength);
		} else {
			// SAX may deliver text in several chunks, so each chunk is appended to the text
			// already gathered.
			fValue = new StringBuffer(fValue.length() + pLength).append(fValue).append(pChar, pStart, pLength).toString();
		}
	}

	@Override
	public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {

		// Nothing is read from the tags themselves, because the value comes only from character
		// data.
		return true;
	}

	@Override
	public void endElement(String pNamespaceURI, String pLocalName, String pQName) {
		((XPropAloneProperties)fProperties).hSetString(fValue != null?fValue:"", fLevel);
		// This runs after the value has been stored, so the closing "properties" tag stores the
		// text before the section is closed and the parent takes over.
		super.endElement(pNamespaceURI, pLocalName, pQName);
	}

}
