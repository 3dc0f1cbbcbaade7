/*
 * Implements an XPath extension function that takes exactly two arguments: a node set and an
 * expression evaluated once per node. It produces "<liste><item>…</item>…</liste>", with the
 * string value of each evaluation written through HEncodingXml. The text is built in a pooled
 * buffer, and the item text comes from the per-node expression rather than from the node's own
 * data.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * fonction permettant de créer une liste de @texte 
 */
public class ZXPathListXmlExpr extends ZXPath {

	public static HTrace sTrace = HTraceMgr.hRegister(ZXPathListXmlExpr.class.getName());
	
	
	protected Expression fArgList = null;
	protected Expression fArgExpr = null;

	private static final long serialVersionUID = -2056144456043594452L;
	
	public boolean canTraverseOutsideSubtree() {
		// Both fields must already be set, which checkNumberArgs ensures by accepting only two
		// arguments.
		return fArgList.canTraverseOutsideSubtree() || fArgExpr.canTraverseOutsideSubtree();
	}

	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum != 2)
			throw new WrongNumberArgsException("2");
	}

	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum)
			fArgList = pArg;
		else if (1 == pArgNum)
			fArgExpr = pArg;
		else
			throw new WrongNumberArgsException("2");
	}

	public XObject xExecute(XPathContext pXPathCtx) throws Exception {
		XString vResult = null;
		StringBuffer vBuf = HPoolBuffer.get().hGetStringBuffer();
		vBuf.append("<liste>");
		
		XObject vList = fArgList.execute(pXPathCtx);

		// If the first argument is not a node set, the output is just "<liste></liste>".
		if (vList.getType() == XObject.CLASS_NODESET) {
			NodeIterator vIt = ((XNodeSet) vList).nodeset();
			Node vNode = vIt.nextNode();
			
			while (vNode != null) {
				vBuf.append("<item>");
					// Making the node current lets relative paths in the second argument resolve
					// against that item, and the pop restores the caller's current node before the
					// next node is read. Every node yields an item, even when the expression's
					// string is empty.
					pXPathCtx.pushCurrentNode(vNode);
					HEncodingXml.hWriteTextValue(vBuf, fArgExpr.execute(pXPathCtx).str());
					pXPathCtx.popCurrentNode();
				vBuf.append("</item>");
				vNode = vIt.nextNode();
			}
			vIt.detach();
		}
		vBuf.append("</liste>");
		
		vResult = new XString(vBuf.substring(0));
		
		if (sTrace.hIsActive()) {
			sTrace.hPublishDebug("XPath List = '"+vResult+"'.");
		}
		HPoolBuffer.get().hFreeStringBuffer(vBuf);

		return vResult;
	}
}
