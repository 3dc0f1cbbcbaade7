/*
 * Joins string values computed per node. The first argument must give a node-set, and the second
 * expression is evaluated with each node pushed as current node. Non-empty results are joined with
 * the optional third argument as separator, and any other type of first argument yields an empty
 * string.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathConcatExpr extends ZXPath {
	protected Expression fArgList=null;
	protected Expression fArgExpr=null;
	protected Expression fArgSeparator=null;
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum >= 2 && argNum<=3)
			return;
		throw new WrongNumberArgsException("2 or 3");		
	}
	

	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArgList = arg;
			return;
		}
		if (1 == argNum) {
			fArgExpr = arg;
			return;
		}
		if (2 == argNum) {
			fArgSeparator = arg;
			return;
		}
		throw new WrongNumberArgsException("2 or 3");
	}

	
	public XObject xExecute(XPathContext pXPathCtx) throws Exception {
		XString vResult = null;
		StringBuilder vBuf=new StringBuilder();
		XObject vList=fArgList.execute(pXPathCtx);
		if (vList.getType()==XObject.CLASS_NODESET){
			NodeIterator vIt = ((XNodeSet)vList).nodeset();
			Node vNode=vIt.nextNode();
			// The separator is evaluated once, against the outer context, before any node is
			// pushed.
			String vSep=fArgSeparator!=null?fArgSeparator.execute(pXPathCtx).str():null;
			boolean vIsFirst=true;
			while(vNode!=null){
				pXPathCtx.pushCurrentNode(vNode);
				String vRes=fArgExpr.execute(pXPathCtx).str();
				pXPathCtx.popCurrentNode();
				// Empty results are dropped without adding a separator, so results "a", "" and "b"
				// with separator "," give "a,b".
				if (vRes!=null && vRes.length()>0) {
		     		if (vIsFirst) {
		     			vIsFirst=false;
		     		} else if (vSep!=null){
		     			vBuf.append(vSep);
		     		}
		     		vBuf.append(vRes);	
				}
				vNode=vIt.nextNode();
			}
			// Detaching releases the iterator once every node has been read.
			vIt.detach();
		}
		vResult = new XString(vBuf.toString());
		return vResult;
	}


}
