/*
 * Base SAX handler that decodes one "properties" section of an XML properties file. The first
 * "properties" start tag opens the section: its type and code fetch or create the target
 * properties object through HPropertiesMgr, and its level and name are applied to it. Every later
 * start tag is passed to the subclass's xStartElement. When a "properties" end tag arrives, the
 * section state is cleared and, if a parent handler was set, the reader is switched back to that
 * parent, so xSetXmlReader must be called whenever xSetParent is.
 */
package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.IHProperties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Le décodeur de section de properties d'un fichier de properties en XML.
 */
public abstract class WPropertiesSaxHandler extends DefaultHandler {

	protected ContentHandler fParent = null;

	protected XMLReader fXMLReader = null;

	/**
	 * A non-null value means a section is open, and this is the flag the other methods test.
	 */
	protected String fVersion = null;

	protected IHProperties fProperties = null;

	/**
	 * Level read from the "level" attribute, or 2000 when that attribute is missing or not an
	 * integer.
	 */
	protected int fLevel = 0;

	public WPropertiesSaxHandler() {

	}

	@Override
	public void endElement(String pNamespaceURI, String pLocalName, String pQName) {
		// Only the closing "properties" tag ends the section; other end tags leave the state
		// unchanged here.
		if ((fVersion != null) && pLocalName.equals("properties")) {
			fVersion = null;
			fProperties = null;
			if (fParent != null) {
				fXMLReader.setContentHandler(fParent);
			}
		}
	}

	/**
	 * Start tags seen before the section opens, or after a failed open, never reach the subclass.
	 */
	@Override
	public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
		if (xIsInTagProperties(pUri, pLocalName, pQName, pAttributes)) {
			xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
	}

	public boolean xIsInTagProperties(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
		// While a section is open, a nested "properties" tag is not treated as a new section and
		// goes to xStartElement.
		if ((fVersion == null) && pLocalName.equals("properties")) {
			String vType = pAttributes.getValue("type");
			String vCode = pAttributes.getValue("code");
			String vLevel = pAttributes.getValue("level");
			String vName = pAttributes.getValue("name");
			// Integer.parseInt throws on a null or non-numeric value, such as level="abc", and the
			// catch keeps 2000.
			fLevel = 2000;
			try {
				fLevel = Integer.parseInt(vLevel);
			} catch (Throwable e) {
			}
			// If the lookup or setting the display name throws, fVersion stays null, so the
			// section never opens and its inner tags are ignored after the error is logged.
			try {
				fProperties = HPropertiesMgr.hGetOrCreateProperties(vType, vCode);
				fProperties.hSetDisplayName(vName, fLevel);
				fVersion = pAttributes.getValue("version");
				if (fVersion == null) {
					fVersion = "1.0";
				}
			} catch (Exception e) {
				HLogMgr.hAddMessage(e, "Load XML properties failed : type=" + vType + ", code=" + vCode + ", level=" + vLevel);
				HLogMgr.hPublishException(e);
			}
		}
		// This is also true for the opening tag itself, so the subclass receives the "properties"
		// start tag as well.
		return fVersion != null;
	}

	public abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes);

	public void xSetParent(ContentHandler pHandler) {
		fParent = pHandler;
	}

	public void xSetXmlReader(XMLReader pReader) {
		fXMLReader = pReader;
	}
}
