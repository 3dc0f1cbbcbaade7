package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Le décodeur de section de StringList d'un fichier de properties en XML.
 */
public class XStringListSaxHandler extends WPropertiesSaxHandler {

	static {
		// The same handler serves two type names.
		HPropertiesLoaderXML.hRegisterSaxHandler("Labels", XStringListSaxHandler.class);
		HPropertiesLoaderXML.hRegisterSaxHandler("Log strings", XStringListSaxHandler.class);
	}

	private String fCurrentStringCode = null;

	public static final String TAG_STRING = "string";

	public static final String TAG_STRING_ATT_CODE = "code";

	public XStringListSaxHandler() {

	}

	@Override
	public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
		// Only the first text chunk after a "string" tag is stored. Clearing the code drops any
		// later chunks and text outside string tags.
		if ((fCurrentStringCode != null) && (fProperties != null)) {
			((HStringListProperties) fProperties).hAddProperty(fCurrentStringCode, new String(pChar, pStart, pLength), fLevel);
			fCurrentStringCode = null;
		}
	}

	@Override
	public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
		boolean vResult = false;
		// Tags other than "string" return false.
		if (pLocalName.equals(TAG_STRING)) {
			fCurrentStringCode = pAttributes.getValue(TAG_STRING_ATT_CODE);
			vResult = true;
		}
		return vResult;
	}

}
