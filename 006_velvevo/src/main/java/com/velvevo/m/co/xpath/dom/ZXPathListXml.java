/*
 * Implements an XPath extension function that evaluates its first argument and, when that result
 * is a node set, builds the string "<liste><item>…</item>…</liste>" with one item per node. Each
 * item holds the prefix, the node data and the suffix, each written through HEncodingXml, and the
 * optional second and third arguments give that prefix and suffix. setArg stores the arguments by
 * position, and xExecute assembles the text in a pooled buffer. The static parseList reads such a
 * string back into a list of item texts.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.DOMHelper;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * fonction permettant de créer une liste de @texte @prefixe et @suffixe
 */
public class ZXPathListXml extends ZXPath {

	public static HTrace sTrace = HTraceMgr.hRegister(ZXPathListXml.class.getName());
	
	
	protected Expression fArgList = null;
	protected Expression fArgPrefix = null;
	protected Expression fArgSuffix = null;

	private static final long serialVersionUID = -2056144456043594452L;
	
	/**
	 * Permet à partir d'une valeur "xml" de sous forme <liste><item>..</item><item>..</item></liste> de remplir une liste (string)
	 * @param pXmlList
	 * @param pListToAppend
	 */
	public static void parseList(String pXmlList, List pListToAppend) {
		// Adding 6 to a missing match (-1) gives 5, which is why the loop tests vBegin>=6.
		// Example: "<liste><item>a</item><item></item></liste>" yields "a" (13..14) and then ""
		// (27..27); the next search returns -1, vBegin becomes 5 and the loop ends.
		int vBegin = pXmlList.indexOf("<item>")+"<item>".length();
		int vEnd = pXmlList.indexOf("</item>", vBegin>0?vBegin:0);
		// Items must appear in order and must not nest. A tag left open with no "</item>" after it
		// ends the loop quietly, and an empty item (vEnd==vBegin) is added as an empty string.
		while (vBegin>=6 && vEnd>=vBegin) {
			pListToAppend.add(pXmlList.substring(vBegin, vEnd));
			// The next search starts just past the closing tag that was found, so any text between
			// items is ignored.
			vBegin = pXmlList.indexOf("<item>", vEnd+"</item>".length())+"<item>".length();
			vEnd = pXmlList.indexOf("</item>", vBegin>0?vBegin:0);
		}
	}
	
	public boolean canTraverseOutsideSubtree() {
		// The suffix is only looked at when a prefix is set, which matches the positional order in
		// which setArg fills the fields.
		return fArgList.canTraverseOutsideSubtree() ? true : (fArgPrefix != null ? (fArgPrefix.canTraverseOutsideSubtree() ? true : (fArgSuffix != null ? fArgSuffix.canTraverseOutsideSubtree() : false)) : false);
	}

	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if ((pArgNum == 0) || (pArgNum > 3))
			throw new WrongNumberArgsException("1, 2 or 3");
	}

	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum)
			fArgList = pArg;
		else if (1 == pArgNum)
			fArgPrefix = pArg;
		else if (2 == pArgNum)
			fArgSuffix = pArg;
		else
			throw new WrongNumberArgsException("1, 2 or 3");
	}

	public XObject xExecute(XPathContext pXPathCtx) throws Exception {
		XString vResult = null;
		String vContentNode = null;

		StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
		vBuf.append("<liste>");
		String vPrefix="";
		
		// Prefix and suffix are evaluated once, against the caller's context, and the same strings
		// are reused for every item.
		if (fArgPrefix!=null) {
			vPrefix = fArgPrefix.execute(pXPathCtx).str();
		}

		String vSuffix="";
		if (fArgSuffix!=null) {
			vSuffix = fArgSuffix.execute(pXPathCtx).str();
		}
		
		XObject vList = fArgList.execute(pXPathCtx);

		// Any other result type leaves the output as just "<liste></liste>".
		if (vList.getType() == XObject.CLASS_NODESET) {
			NodeIterator vIt = ((XNodeSet) vList).nodeset();
			Node vNode = vIt.nextNode();
			
			while (vNode != null) {
				vContentNode = DOMHelper.getNodeData(vNode);
				// Nodes with no data are skipped rather than written as empty items.
				if (vContentNode!=null) {
					vBuf.append("<item>");
					HEncodingXml.hWriteTextValue(vBuf, vPrefix);
					HEncodingXml.hWriteTextValue(vBuf, vContentNode);
					HEncodingXml.hWriteTextValue(vBuf, vSuffix);
					vBuf.append("</item>");
				}
				vNode = vIt.nextNode();
			}
			vIt.detach();
		}
		vBuf.append("</liste>");
		
		// The string is taken from the buffer before the buffer is handed back to the pool below,
		// and the buffer is not read after that.
		vResult = new XString(vBuf.substring(0));
		
		if (sTrace.hIsActive()) {
			sTrace.hPublishDebug("XPath List = '"+vResult+"'.");
		}
		HPoolBuffer.get().hFreeStringBuffer(vBuf);

		return vResult;
	}
}
