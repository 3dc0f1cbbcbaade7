/*
 * Decodes sections of type "Labels" and "Log strings". Each "string" tag starts an entry keyed by
 * its "code" attribute. Its text is gathered across character chunks and, when the tag closes,
 * added to the properties object at the section level if it is not empty.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Le décodeur de section de StringList d'un fichier de properties en XML.
 */
public class XStringListSaxHandler extends WPropertiesSaxHandler {

	static {
		// The same handler serves both types.
		HPropertiesLoaderXML.hRegisterSaxHandler("Labels", XStringListSaxHandler.class);
		HPropertiesLoaderXML.hRegisterSaxHandler("Log strings", XStringListSaxHandler.class);
	}

	/**
	 * This is non-null only between the start and end of a "string" tag that has a code attribute.
	 * A tag with no code therefore has its text ignored.
	 */
	private String fCurrentStringCode = null;

	private final StringBuilder fCurrentStringText = new StringBuilder();

	public static final String TAG_STRING = "string";

	public static final String TAG_STRING_ATT_CODE = "code";

	public XStringListSaxHandler() {

	}

	@Override
	public void characters(char[] pChar, int pStart, int pLength) throws SAXException {
		// Text chunks inside a "string" tag are collected and stored when the tag ends. Text
		// outside string tags is ignored.
		if (fCurrentStringCode != null) {
			fCurrentStringText.append(pChar, pStart, pLength);
		}
	}

	@Override
	public void endElement(String pUri, String pLocalName, String pQName) {
		// A tag like <string code="k"></string> adds nothing, because empty text is skipped. The
		// buffer is always reset for the next tag.
		if (pLocalName.equals(TAG_STRING) && (fCurrentStringCode != null)) {
			if ((fProperties != null) && (fCurrentStringText.length() > 0)) {
				((HStringListProperties) fProperties).hAddProperty(fCurrentStringCode, fCurrentStringText.toString(), fLevel);
			}
			fCurrentStringCode = null;
			fCurrentStringText.setLength(0);
		}
		// Every end tag is passed up, so the closing "properties" tag still ends the section.
		super.endElement(pUri, pLocalName, pQName);
	}

	@Override
	public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
		// Tags other than "string" return false and are otherwise ignored.
		boolean vResult = false;
		if (pLocalName.equals(TAG_STRING)) {
			fCurrentStringCode = pAttributes.getValue(TAG_STRING_ATT_CODE);
			fCurrentStringText.setLength(0);
			vResult = true;
		}
		return vResult;
	}

}
