package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HSaxHandlerToXml;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HCollections;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/* ***************************************************************************************************************************
 * Représente un item dans la mémoire
 * 
 */
public class HItem extends HItemDefVers implements IHItem {
	/**
	 * SimpleDateFormat is shared and stateful. It parses "mDt" values such as 2020-01-31T08:05:00,
	 * with no zone part.
	 */
	public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** Max nb of content problems */
	public static int sMaxNbContentProblems = 10;

	/* --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Description des propriétés
	 */
	/** The attributes of item */
	protected ArrayList fAttrs = new ArrayList();

	/** The sub items of item (id and signature pairs) */
	protected ArrayList fSubItems = null;

	/** The first problem */
	protected HProblem fFirstContentProblem = null;

	/** The number of problems */
	protected int fCountContentProblems = 0;

	/**
	 * The item type (& meta item) of the item
	 */
	protected IHItemType fItemType = null;

	/* --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Construction
	 */
	/**
	 * Build an empty IHItem for the given space/code (must be set later)<br>
	 * <br>
	 * 
	 * @param pWSp
	 *          the workspace to connect the item to
	 */
	public HItem(final IHWorkspace pWSp) {
		super(pWSp);
	}

	/**
	 * Build an IHItem for the given space/code<br>
	 * <br>
	 * 
	 * @param pWSp
	 *          the workspace to connect the item to
	 * @param pSpace
	 *          the space of the item created
	 * @param pCode
	 *          the code of the item created
	 */
	public HItem(final IHWorkspace pWSp, final String pSpace, final String pCode) {
		super(pWSp);
		fSpace = pSpace;
		fCode = pCode;
	}

	/* --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Implémentation de IHItem
	 */

	/**
	 * Get the item type of the item if any.<br>
	 * <br>
	 * 
	 * @return the item type of the item or null if it is not set.
	 */
	public final IHItemType hGetItemType() {
		return fItemType;
	}

	/**
	 * Get the signature of the item, or the signature of its item type if none is set.
	 * 
	 * @return the signature or null on error
	 */
	@Override
	public String hGetSignature() {
		try {
			// Falls back to the item type's signature. When neither is set, the failure is logged
			// and null is returned.
			return fSignature != null ? fSignature : fItemType.hGetItemTypeSignature();
		} catch (final Exception e) {
			HLogMgr.hPublishException(e);
			return null;
		}
	}

	/**
	 * Count the number of attributes of item
	 * 
	 * @return int the number of attributes
	 */
	public final int hCountAttrs() throws Exception {
		return fAttrs.size();
	}

	/**
	 * Look-up the attribute with given name and space
	 * 
	 * @param pSpace
	 *          the space of the attribute to look up
	 * @param pName
	 *          the name of the attribute to look up
	 * @return the attribute found or null if no attribute is known for the given name and space
	 */
	public final IHAttr hGetAttr(final String pSpace, final String pName) throws Exception {
		final int vSize = fAttrs.size();
		for (int i = 0; i < vSize; i++) {
			final IHAttr vAttr = (IHAttr) fAttrs.get(i);
			// Space is compared first, and a null space on a stored attribute throws. The first
			// match in insertion order is returned.
			if (vAttr.hGetSpace().equals(pSpace) && vAttr.hGetName().equals(pName)) { return vAttr; }
		}
		return null;
	}

	/**
	 * Iterate on all attributes
	 * 
	 * @return a Iterator of IHAttr or an empty iterator
	 * @throws Exception
	 */
	public final Iterator hGetAttrs() throws Exception {
		return fAttrs.iterator();
	}

	/**
	 * Look-up the content problem with given code
	 * 
	 * @param pCode
	 *          the code of the problem
	 * @return the problem found or null if not found.
	 */
	public final IHProblem hGetContentProblemByCode(final String pCode) {
		if (pCode != null) {
			HProblem vPb = fFirstContentProblem;
			while (vPb != null) {
				if (pCode.equals(vPb.hGetCode())) { return vPb; }
				vPb = vPb.fNext;
			}
		}
		return null;
	}

	/**
	 * Iterate on all problems related to the content sorted and specific problems on this one.
	 * 
	 * @return a Iterator of IHProblem, this iterator can be empty.
	 * @throws Exception
	 */
	public final Iterator hGetContentProblems() throws Exception {
		return fFirstContentProblem != null ? fFirstContentProblem.wIterator() : HCollections.hEmptyIterator();
	}

	/**
	 * Iterate on problems of this item and its attributes<br>
	 * Order is not specified and should not be used on rendering. <br>
	 * <br>
	 * 
	 * @return a Iterator of IHProblem, this iterator can be empty
	 * @throws Exception
	 */
	public final Iterator hGetAllProblems() throws Exception {
		return new ProblemsIt();
	}

	protected class ProblemsIt implements Iterator {
		/**
		 * Step value 100000000 marks the content-problem phase. Any other value is used as an
		 * index into fAttrs, so the marker must stay larger than any realistic attribute count.
		 */
		private int fStep = 100000000;

		private Iterator fCurrentIt = null;

		private Object fNext = null;

		/**
		 * The first element is computed eagerly, so hasNext() only has to test fNext.
		 */
		public ProblemsIt() {
			xSetNext();
		}

		public boolean hasNext() {
			return fNext != null;
		}

		public Object next() {
			if (fNext == null) { throw new NoSuchElementException(); }
			final Object vNext = fNext;
			xSetNext();
			return vNext;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Advances to the next problem: it drains the current iterator first, and only when that
		 * is exhausted moves on to the next source. fNext is left null once every source has been
		 * read.
		 */
		private void xSetNext() {
			if (fCurrentIt != null && fCurrentIt.hasNext()) {
				fNext = fCurrentIt.next();
			} else {
				fCurrentIt = null;
				switch (fStep) {
					case 100000000:
						// Content phase done once: the attributes are read next, from index 0.
						fStep = 0;
						if (fFirstContentProblem != null) {
							fCurrentIt = fFirstContentProblem.wIterator();
							if (fCurrentIt.hasNext()) {
								fNext = fCurrentIt.next();
								return;
							}
						}
				}
				while (fStep < fAttrs.size()) {
					final IHAttr vAttr = (IHAttr) fAttrs.get(fStep);
					// Only "Ref" and "Link" attributes are asked for their problems. Any exception
					// raised while reading them is swallowed, and iteration moves on to the next
					// attribute.
					if (vAttr.hGetTypeAttr() == "Ref" || vAttr.hGetTypeAttr() == "Link") {
						try {
							fCurrentIt = vAttr.hGetProblems();
							if (fCurrentIt.hasNext()) {
								fNext = fCurrentIt.next();
								// Its other problems come from fCurrentIt; the next attribute follows.
								fStep++;
								return;
							}
							fCurrentIt = null;
						} catch (final Exception e) {
						}
					}
					fStep++;
				}
				fNext = null;
			}
		}
	}

	/**
	 * Defines the item type and the matching item type id.<br>
	 * <br>
	 * 
	 * @param pItemType
	 *          the item type, or null to reset it
	 */
	public final void hSetItemType(final IHItemType pItemType) throws Exception {
		// The item type and fIdSs are kept in step: a null type resets the id to -1.
		if (pItemType == null) {
			fItemType = null;
			fIdSs = -1;
		} else {
			fItemType = pItemType;
			fIdSs = pItemType.hGetId();
		}
	}

	/**
	 * Add an attribute to this item.
	 * 
	 * @param pType
	 *          the type of attribute: String | Ref | Link | Date | Number | Xml | Text | ListString
	 * @param pSpace
	 *          the space of attribute
	 * @param pName
	 *          the name of attribute
	 * @return IHAttr the created attribute
	 */
	public final IHAttr hAddAttr(final String pType, final String pSpace, final String pName) throws Exception {
		IHAttr vAttr = null;
		if ("String".equals(pType)) {
			vAttr = new XAttrString(this, pSpace, pName);
		} else if ("Ref".equals(pType)) {
			vAttr = new XAttrRef(this, pSpace, pName);
		} else if ("Link".equals(pType)) {
			vAttr = new XAttrLink(this, pSpace, pName);
		} else if ("Date".equals(pType)) {
			vAttr = new XAttrDate(this, pSpace, pName);
		} else if ("Number".equals(pType)) {
			vAttr = new XAttrNumber(this, pSpace, pName);
		} else if ("Xml".equals(pType)) {
			// "Text" and "ListString" are built as XAttrText and XAttrLString here, as the SAX
			// loader does for the matching elements.
			vAttr = new XAttrXml(this, pSpace, pName);
		} else if ("Text".equals(pType)) {
			vAttr = new XAttrText(this, pSpace, pName);
		} else if ("ListString".equals(pType)) {
			vAttr = new XAttrLString(this, pSpace, pName);
		} else {
			throw HLogMgr.hNewException("Le type d'attribut '" + pType + "' est inconnu.");
		}
		fAttrs.add(vAttr);
		return vAttr;
	}

	/**
	 * Add a content problem of type error to this item.<br>
	 * <br>
	 * 
	 * @param pCode
	 *          the internal code of the problem
	 * @param pMessage
	 *          the default message
	 * @param pContent
	 *          the content of the problem
	 */
	public final IHProblem hAddContentError(final String pCode, final String pMessage, final String pContent) {
		final HProblem vProblem = new HProblem("Error", pCode, pMessage, pContent);
		// Problems are pushed at the head of the list, so iteration returns the newest first. When
		// the count reaches sMaxNbContentProblems, a "system.toomanyproblems" warning is pushed on
		// top and the count goes one past the limit. For example, with a limit of 10, the tenth
		// add brings the count to 11.
		if (fCountContentProblems < sMaxNbContentProblems) {
			vProblem.fNext = fFirstContentProblem;
			fFirstContentProblem = vProblem;
			fCountContentProblems++;
			if (fCountContentProblems == sMaxNbContentProblems) {
				// On a atteint la limite, on ajoute un problème qui signale qu'il y a eut trop de problèmes
				final HProblem vProblem2 = new HProblem("Warning", "system.toomanyproblems",
						"De nombreux problèmes ont été identifiés. La liste a été tronquée.", null);
				vProblem2.fNext = fFirstContentProblem;
				fFirstContentProblem = vProblem2;
				fCountContentProblems++;
			}
		} else {
			// On a atteint la limite
			HProblem vPbPrec = fFirstContentProblem;
			HProblem vPb = fFirstContentProblem.fNext;
			for (int i = 0; i < sMaxNbContentProblems && vPb != null; i++) {
				if (vPb.hGetType() == "Warning") {
					vPbPrec.fNext = vProblem;
					vProblem.fNext = vPb.fNext;
					break;
				}
				vPbPrec = vPb;
				vPb = vPb.fNext;
			}
		}
		return vProblem;
	}

	/**
	 * Add a content problem of type warning to this item.<br>
	 * <br>
	 * 
	 * @param pCode
	 *          the internal code of the problem
	 * @param pMessage
	 *          the default message
	 * @param pContent
	 *          the content of the problem
	 */
	public final IHProblem hAddContentWarning(final String pCode, final String pMessage, final String pContent) {
		final HProblem vProblem = new HProblem("Warning", pCode, pMessage, pContent);
		// Same capping rule as hAddContentError. Once the limit has been reached, a further
		// warning is created and returned but never linked into the list.
		if (fCountContentProblems < sMaxNbContentProblems) {
			vProblem.fNext = fFirstContentProblem;
			fFirstContentProblem = vProblem;
			fCountContentProblems++;
			if (fCountContentProblems == sMaxNbContentProblems) {
				final HProblem vProblem2 = new HProblem("Warning", "system.toomanyproblems",
						"De nombreux problèmes ont été identifiés. La liste a été tronquée.", null);
				vProblem2.fNext = fFirstContentProblem;
				fFirstContentProblem = vProblem2;
				fCountContentProblems++;
			}
		}
		return vProblem;
	}

	/**
	 * Remove all attributes of given name and space. This function does not add any issue.
	 * 
	 * @param pSpace
	 *          the space
	 * @param pName
	 *          the name
	 * @return the number of attrs found (and removed).
	 */
	public final int hRemoveAttr(final String pSpace, final String pName) throws Exception {
		int vResult = 0;
		int i = 0;
		// The index is advanced only when nothing is removed, because removal shifts the next
		// element into slot i.
		while (i < fAttrs.size()) {
			final IHAttr vAttr = (IHAttr) fAttrs.get(i);
			if (vAttr.hGetName().equals(pName) && vAttr.hGetSpace().equals(pSpace)) {
				fAttrs.remove(i);
				vResult++;
			} else {
				i++;
			}
		}
		return vResult;
	}

	/**
	 * Delete cumulated content problems and reset the count to 0.
	 */
	public final void hRemoveContentProblems() throws Exception {
		// Clears only content problems. Problems held by attributes are kept.
		fFirstContentProblem = null;
		fCountContentProblems = 0;
	}

	/**
	 * Get a Sax "ContentHandler" to parse the source of the item and load all its properties
	 */
	public final ContentHandler hCreateSaxContentHandler() {
		return new HItemSaxHandler();
	}

	/**
	 * Parse the source of the item and load all its properties<br>
	 * <br>
	 * 
	 * @param pString
	 *          the source of the item (as a string)
	 * @throws Exception
	 */
	public final void xLoad(final String pString) throws Exception {
		// The reader is borrowed from a pool and always handed back in finally, even when parsing
		// fails. The pooled reader must not be kept after the call.
		final XMLReader vParser = xGetXmlReader();
		try {
			vParser.setContentHandler(new HItemSaxHandler());
			vParser.parse(new InputSource(new StringReader(pString)));
		} finally {
			xFreeXmlReader(vParser);
		}
	}

	/**
	 * Parse the source of the item and load all its properties<br>
	 * <br>
	 * 
	 * @param pStream
	 *          the source of the item (as a stream)
	 * @throws Exception
	 */
	public final void xLoad(final InputStream pStream) throws Exception {
		final XMLReader vParser = xGetXmlReader();
		try {
			vParser.setContentHandler(new HItemSaxHandler());
			vParser.parse(new InputSource(pStream));
		} finally {
			xFreeXmlReader(vParser);
		}
	}

	/**
	 * Parse the source of the item and load all its properties<br>
	 * <br>
	 * 
	 * @param pStream
	 *          the source of the item (as a reader)
	 * @throws Exception
	 */
	public final void xLoad(final Reader pStream) throws Exception {
		final XMLReader vParser = xGetXmlReader();
		try {
			vParser.setContentHandler(new HItemSaxHandler());
			vParser.parse(new InputSource(pStream));
		} finally {
			xFreeXmlReader(vParser);
		}
	}

	/**
	 * Defines the id of the item. This is used only on save in workspace when new item is created
	 */
	public final void xSetIdAfterSave(final int pId) {
		fId = pId;
	}

	/**
	 * Write the xml representation of Item using the given writer<br>
	 * <br>
	 * 
	 * @param pWriter
	 *          the pWriter to export the item
	 * @throws Exception
	 */
	public final void hWriteItem(final Writer pWriter) throws Exception {
		// Export form: it includes the status, and the item type as code and space, rather than
		// the numeric idSs written for save.
		final IHXmlWriter vXmlWriter = new HXmlWriterIO(pWriter);
		vXmlWriter.hWriteStartTag("item");
		vXmlWriter.hWriteAttribut("sp", hGetSpace());
		vXmlWriter.hWriteAttribut("cd", hGetCode());
		vXmlWriter.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(fStatus));
		if (fTitle != null && fTitle.length() > 0) {
			vXmlWriter.hWriteAttribut("ti", fTitle);
		}
		if (fSignature != null && fSignature.length() > 0) {
			vXmlWriter.hWriteAttribut("sgn", fSignature);
		}
		if (fUsr != null) {
			vXmlWriter.hWriteAttribut("usr", fUsr);
		}
		if (hGetItemType() != null) {
			vXmlWriter.hWriteAttribut("cdSs", hGetItemType().hGetCode());
			vXmlWriter.hWriteAttribut("spSs", hGetItemType().hGetSpace());
		}
		vXmlWriter.hWriteEndOpenTag();

		// Ecriture des attributs
		final int vSize = fAttrs.size();
		for (int i = 0; i < vSize; i++) {
			final XAttr vAttr = (XAttr) fAttrs.get(i);
			vAttr.hWriteXml(vXmlWriter);
		}

		// Ecriture des contentProblems
		if (fFirstContentProblem != null) {
			vXmlWriter.hWriteOpenTag("cPbs");
			HProblem vPb = fFirstContentProblem;
			while (vPb != null) {
				vPb.hWriteXml(vXmlWriter);
				vPb = vPb.fNext;
			}
			vXmlWriter.hWriteCloseTag("cPbs");
		}

		vXmlWriter.hWriteCloseTag("item");
	}

	/**
	 * Write the xml representation of Item using the given writer<br>
	 * <br>
	 * 
	 * @param pWriter
	 *          the pWriter to export the item
	 * @throws Exception
	 */
	public final void xWriteItemForSave(final IHWorkspace pWsp, final Writer pWriter) throws Exception {
		final IHXmlWriter vXmlWriter = new HXmlWriterIO(pWriter);
		vXmlWriter.hWriteStartTag("item");
		vXmlWriter.hWriteAttribut("sp", hGetSpace());
		vXmlWriter.hWriteAttribut("cd", hGetCode());
		if (fTitle != null && fTitle.length() > 0) {
			vXmlWriter.hWriteAttribut("ti", fTitle);
		}
		if (fSignature != null && fSignature.length() > 0) {
			vXmlWriter.hWriteAttribut("sgn", fSignature);
		}
		// Save form: it writes the item type as its numeric id, which is -1 when no type is set.
		vXmlWriter.hWriteAttribut("idSs", Integer.toString(hGetIdSs()));
		if (fUsr != null) {
			vXmlWriter.hWriteAttribut("usr", fUsr);
		}
		vXmlWriter.hWriteEndOpenTag();

		final int vSize = fAttrs.size();
		for (int i = 0; i < vSize; i++) {
			final XAttr vAttr = (XAttr) fAttrs.get(i);
			vAttr.xWriteItemForSave(vXmlWriter);
		}

		if (fFirstContentProblem != null) {
			vXmlWriter.hWriteOpenTag("cPbs");
			HProblem vPb = fFirstContentProblem;
			while (vPb != null) {
				vPb.hWriteXml(vXmlWriter);
				vPb = vPb.fNext;
			}
			vXmlWriter.hWriteCloseTag("cPbs");
		}

		vXmlWriter.hWriteCloseTag("item");
	}

	/**
	 * Create an XMLReader for Scenari (with a pool)
	 */
	public final static XMLReader xGetXmlReader() throws Exception {
		// HItemSaxHandler reads local names: the reader must report namespaces (SAX "namespaces" feature).
		return HPoolXmlReader.hGet().hGetXmlReader(true, false);
	}

	/**
	 * Free an XMLReader created or get with {@link #xGetXmlReader}
	 */
	public final static void xFreeXmlReader(final XMLReader pReader) {
		HPoolXmlReader.hGet().hFreeXmlReader(pReader);
	}

	/**
	 * Write a short string (used for debug for example).
	 */
	@Override
	public String toString() {
		return "<item space=\"" + hGetSpace() + "\" code=\"" + hGetCode() + "\"/>";
	}

	/**
	 * Add a sub item with its signature.
	 */
	public void hAddSubItem(final String pId, final String pSignature) {
		if (fSubItems == null) {
			fSubItems = new ArrayList();
		}
		// The id and signature are always appended together, which keeps the pair layout that
		// hGetSubItemSgn and hCountSubItems rely on. The signature must not be null, because it is
		// interned.
		fSubItems.add(pId);
		fSubItems.add(pSignature.intern());
	}

	/**
	 * Get the current signature for the given sub item. Signature NEVER equals null;
	 * 
	 * @param pId
	 *          Id of the sub item.
	 * @return The signature of the given sub item or null if not known.
	 */
	public String hGetSubItemSgn(final String pId) throws Exception {
		if (fSubItems == null) { return null; }
		// The step is 2 so that only id slots are compared. The first matching id wins when an id
		// has been added twice.
		for (int i = 0; i < fSubItems.size(); i += 2) {
			if (fSubItems.get(i).equals(pId)) { return (String) fSubItems.get(i + 1); }
		}
		return null;
	}

	/**
	 * Get an iterator on sub items. Return an empty iterator of 0 elements if no sub items.
	 */
	public Iterator hGetSubItems() throws Exception {
		return fSubItems == null ? HCollections.EMPTY_ITERATOR : fSubItems.iterator();
	}

	/**
	 * Count sub items. Return 0 if no sub item.
	 */
	public int hCountSubItems() throws Exception {
		// Each sub item takes two slots, so 6 entries mean 3 sub items. hGetSubItems, by contrast,
		// iterates over the raw slots, ids and signatures alike.
		return fSubItems == null ? 0 : fSubItems.size() / 2;
	}

	/* --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Méthodes de chargement depuis XML
	 */
	/**
	 * Sax handler to parse the itemXml<br>
	 * <br>
	 */
	protected class HItemSaxHandler extends DefaultHandler {

		/** The currently parsed tag content */
		protected String fCurrentCategTag = null;

		/** The currently parsed problem (issue) */
		protected HProblem fCurrentProblem = null;

		/** The currently parsed attr */
		protected XAttr fCurrentAttr = null;

		/** To build attributes values */
		protected StringBuilder fBuf = new StringBuilder();

		/** If ContentHandler != null, used to read attrXml, attrLStr and params elements */
		protected ContentHandler fCurrentContentHandler = null;

		/** Depth in current content handler to know if we are still inside the HSaxHandlerToXml */
		protected int fDepthInCurrentContentHandler = 0;

		/**
		 * While a nested XML fragment is being copied, text goes to the delegate handler instead
		 * of the plain buffer.
		 */
		@Override
		public void characters(final char[] pChar, final int pStart, final int pLength) throws SAXException {
			if (fDepthInCurrentContentHandler > 0) {
				fCurrentContentHandler.characters(pChar, pStart, pLength);
			} else {
				fBuf.append(pChar, pStart, pLength);
			}
		}

		@Override
		public void endElement(final String pNamespaceURI, final String pLocalName, final String pQName) throws SAXException {
			try {
				// Depth above 1 means the closing tag belongs inside the copied fragment. At depth
				// 1 the closing tag is the wrapper element itself, so it is handled below.
				if (fDepthInCurrentContentHandler > 1) {
					fCurrentContentHandler.endElement(pNamespaceURI, pLocalName, pQName);
					fDepthInCurrentContentHandler--;
				} else {

					if ("item".equals(pLocalName)) {
						// Rien à gérer sur l'item
					} else if ("params".equals(pLocalName)) {
						// HSaxHandlerToXml writes into fBuf, so at this point fBuf holds the
						// serialized fragment.
						fCurrentAttr.hSetParamsRel(fBuf.substring(0));
						fDepthInCurrentContentHandler = 0;
					} else if ("pb".equals(pLocalName)) {
						fCurrentProblem.wSetContent(fBuf.substring(0));
						fCurrentProblem = null;
					} else if ("attrStr".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;

					} else if ("attrNum".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;

					} else if ("attrDate".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;

					} else if ("attrXml".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;
						fDepthInCurrentContentHandler = 0;

					} else if ("attrTxt".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;

					} else if ("attrLStr".equals(pLocalName)) {
						fCurrentAttr.hSetStringValue(fBuf.substring(0));
						fCurrentAttr = null;
						fDepthInCurrentContentHandler = 0;

					} else if ("attrRef".equals(pLocalName)) {
						fCurrentAttr = null;

					} else if ("attrLink".equals(pLocalName)) {
						fCurrentAttr = null;
					} else if ("title".equals(pLocalName)) {
						// An element title overrides any "ti" attribute already read from the item
						// tag.
						fTitle = fBuf.substring(0);
					} else if ("signature".equals(pLocalName)) {
						xSetSignature(fBuf.substring(0));
					}
				}
			} catch (final SAXException se) {
				throw se;
			} catch (final Exception ee) {
				throw new SAXException(ee);
			}
		}

		@Override
		public void startElement(final String pNamespaceURI, final String pLocalName, final String pQName, final Attributes pAtts) throws SAXException {
			// Inside a copied fragment, every element is forwarded and deepens the nesting, so
			// none of the names below are interpreted there.
			if (fDepthInCurrentContentHandler > 0) {
				fCurrentContentHandler.startElement(pNamespaceURI, pLocalName, pQName, pAtts);
				fDepthInCurrentContentHandler++;
			} else if ("item".equals(pLocalName)) {
				String vVal = null;
				fCode = pAtts.getValue("cd");
				fSpace = pAtts.getValue("sp");
				fTitle = pAtts.getValue("ti");
				xSetSignature(pAtts.getValue("sgn"));
				fUsr = pAtts.getValue("usr");
				vVal = pAtts.getValue("idIt");
				// Malformed numeric or date values are ignored and leave the previous field value
				// in place.
				if (vVal != null && vVal.length() > 0) {
					try {
						fId = Integer.parseInt(vVal);
					} catch (final Exception e) {
					}
				}
				vVal = pAtts.getValue("idSs");
				if (vVal != null && vVal.length() > 0) {
					try {
						fIdSs = Integer.parseInt(vVal);
					} catch (final Exception e) {
					}
				}
				vVal = pAtts.getValue("status");
				if (vVal != null && vVal.length() > 0) {
					try {
						fStatus = Short.parseShort(vVal);
					} catch (final Exception e) {
					}
				}
				fUsr = pAtts.getValue("usr");
				vVal = pAtts.getValue("mDt");
				if (vVal != null && vVal.length() > 0) {
					try {
						synchronized (sDateFormat) {
							fModifDt = sDateFormat.parse(vVal);
						}
					} catch (final Exception e) {
					}
				}
				fVersion = pAtts.getValue("vrs");
				fComment = pAtts.getValue("vrsCom");
			} else if ("attrStr".equals(pLocalName)) {
				fCurrentAttr = new XAttrString(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrStr";
				fBuf.setLength(0);
			} else if ("attrNum".equals(pLocalName)) {
				fCurrentAttr = new XAttrNumber(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrNum";
				fBuf.setLength(0);

			} else if ("attrDate".equals(pLocalName)) {
				fCurrentAttr = new XAttrDate(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrDate";
				fBuf.setLength(0);

			} else if ("attrXml".equals(pLocalName)) {
				fCurrentAttr = new XAttrXml(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrXml";
				fBuf.setLength(0);
				// One HSaxHandlerToXml is created lazily and reused for every fragment. It is
				// bound to fBuf, which is cleared before each use.
				if (fCurrentContentHandler == null) {
					fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
				}
				// Depth 1 means "inside the wrapper element". The matching endElement resets it to
				// 0.
				fDepthInCurrentContentHandler = 1;
			} else if ("attrLStr".equals(pLocalName)) {
				fCurrentAttr = new XAttrLString(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrLStr";
				fBuf.setLength(0);
				if (fCurrentContentHandler == null) {
					fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
				}
				fDepthInCurrentContentHandler = 1;
			} else if ("attrTxt".equals(pLocalName)) {
				fCurrentAttr = new XAttrText(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				fAttrs.add(fCurrentAttr);
				fCurrentCategTag = "attrTxt";
				fBuf.setLength(0);

			} else if ("attrRef".equals(pLocalName)) {
				final XAttrRef vAttr = new XAttrRef(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				// Ref reads the "refUri" attribute, while Link reads "refUii". When the reference
				// cannot be set, the related space and code are cleared instead.
				final String vUii = pAtts.getValue("refUri");
				if (vUii != null) {
					try {

						vAttr.hSetUiiRel(vUii);
					} catch (final Exception e) {

						try {
							vAttr.hSetSpaceItemRel(null);
						} catch (final Exception ee) {
						}
						try {
							vAttr.hSetCodeItemRel(null);
						} catch (final Exception ee) {
						}
					}
				} else {
					// Without a uri, code and space are set separately, and a failure of either
					// one clears that part.
					try {
						vAttr.hSetCodeItemRel(pAtts.getValue("cdPtd"));
					} catch (final Exception e) {
						try {
							vAttr.hSetCodeItemRel(null);
						} catch (final Exception ee) {
						}
					}
					try {
						vAttr.hSetSpaceItemRel(pAtts.getValue("spPtd"));
					} catch (final Exception e) {
						try {
							vAttr.hSetSpaceItemRel(null);
						} catch (final Exception ee) {
						}
					}
				}
				vAttr.fVersionItem = pAtts.getValue("vrsPtd");
				fAttrs.add(vAttr);
				fCurrentAttr = vAttr;
				fCurrentCategTag = "attrRef";
				fBuf.setLength(0);
			} else if ("attrLink".equals(pLocalName)) {
				final XAttrLink vAttr = new XAttrLink(HItem.this, pAtts.getValue("ns"), pAtts.getValue("nm"));
				final String vUii = pAtts.getValue("refUii");
				if (vUii != null) {
					try {
						vAttr.hSetUiiRel(vUii);
					} catch (final Exception e) {

						try {
							vAttr.hSetSpaceItemRel(null);
						} catch (final Exception ee) {
						}
						try {
							vAttr.hSetCodeItemRel(null);
						} catch (final Exception ee) {
						}
					}
				} else {
					try {
						vAttr.hSetCodeItemRel(pAtts.getValue("cdPtd"));
					} catch (final Exception e) {
						try {
							vAttr.hSetCodeItemRel(null);
						} catch (final Exception ee) {
						}
					}
					try {
						vAttr.hSetSpaceItemRel(pAtts.getValue("spPtd"));
					} catch (final Exception e) {
						try {
							vAttr.hSetCodeItemRel(null);
						} catch (final Exception ee) {
						}
					}
				}
				fAttrs.add(vAttr);
				fCurrentAttr = vAttr;
				fCurrentCategTag = "attrLink";
				fBuf.setLength(0);
			} else if ("subItem".equals(pLocalName)) {
				// The signature is required: hAddSubItem interns it, so a subItem element with no
				// signature attribute fails.
				hAddSubItem(pAtts.getValue("id"), pAtts.getValue("signature"));
			} else if ("params".equals(pLocalName)) {
				fBuf.setLength(0);
				if (fCurrentContentHandler == null) {
					fCurrentContentHandler = new HSaxHandlerToXml(fBuf);
				}
				fDepthInCurrentContentHandler = 1;
			} else if ("pbs".equals(pLocalName)) {
				fCurrentCategTag = "pbs";
			} else if ("cPbs".equals(pLocalName)) {
				fCurrentCategTag = "cPbs";
			} else if ("pb".equals(pLocalName)) {
				final String vType = pAtts.getValue("typ");
				if ("Warning".equals(vType)) {
					fCurrentProblem = new HProblem("Warning", pAtts.getValue("cd"), pAtts.getValue("msg"), null);
				} else {
					fCurrentProblem = new HProblem("Error", pAtts.getValue("cd"), pAtts.getValue("msg"), null);
				}
				// A problem read after a Link attribute is attached to that link, which takes
				// precedence over the cPbs list. Other problems are kept only inside cPbs.
				if (fCurrentAttr != null && fCurrentAttr instanceof XAttrLink) {
					final XAttrLink vAttr = (XAttrLink) fCurrentAttr;
					fCurrentProblem.fNext = vAttr.fFirstProblem;
					vAttr.fFirstProblem = fCurrentProblem;
				} else if (fCurrentCategTag == "cPbs") {
					fCurrentProblem.fNext = fFirstContentProblem;
					fFirstContentProblem = fCurrentProblem;
					// The count is raised without applying the sMaxNbContentProblems cap, so a
					// loaded item can hold more problems than the cap allows.
					fCountContentProblems++;
				}
				fBuf.setLength(0);
			} else if ("title".equals(pLocalName)) {
				fBuf.setLength(0);
				fCurrentCategTag = "title";
			} else if ("signature".equals(pLocalName)) {
				fBuf.setLength(0);
				fCurrentCategTag = "signature";
			}
		}
	}
}
