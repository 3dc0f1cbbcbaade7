/*
 * Evaluates the inherited compiled XPath expression against the stored element fSrcRoot. The
 * dialog, the owner and the optional arguments are exposed as XPath variables. The owner must be
 * an IWAgent, because its instance supplies the XPath context used for each evaluation. getString
 * returns the result as a string and writeValue writes that string. getNode turns the node-set
 * result into a node through HDonneeUtils using fMime. wSetComposant always throws.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WDonneeXPathOnSrcDynamique2 extends WDonneeXPath implements Cloneable {
	
	protected Element fSrcRoot = null;
	protected IHSource fSource = null;
	
	public WDonneeXPathOnSrcDynamique2() {
		super();
	}
	
	public final int getLevel() {
		return 3;
	}
	
	public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		String vResult = null;
		try {
			// A non-agent owner fails the cast here; the catch below logs it like any evaluation
			// failure.
			XPathContext vPathContext = ((IWAgent) pOwner).hGetInstance().hPopXPathContext();
			VariableStack vStack = vPathContext.getVarStack();
			vStack.pushVariable(ZXPath.QNAME_VDIALOG, new XObject(pDialog));
			vStack.pushVariable(ZXPath.QNAME_VAGENT, new XObject(pOwner));
			if (pArguments != null) {
				vStack.pushVariable(ZXPath.QNAME_VARGUMENTS, new XObject(pArguments));
			}
			// The frame is marked only after every variable is pushed, so vArguments is included
			// whenever it was given.
			vStack.markGlobalStackFrame();
			// Prefixes in the expression resolve against the namespace declarations in scope at
			// fSrcRoot.
			vPathContext.setNamespaceContext(new PrefixResolverDefault(this.fSrcRoot));
			vResult = this.fXPathCompiled.execute(vPathContext, this.fSrcRoot, vPathContext.getNamespaceContext()).str();
		}
		catch (Exception e) {
			// Every failure, including a missing source root or a bad owner, is logged with this
			// message and rethrown as returned by the logger.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec au calcul XPath d'une donnee (xpathOnSrc-dynamique).");
		}
		return vResult;
	}
	
	public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		pWriter.write(this.getString(pDialog, pOwner, pArguments));
		
	}
	
	public final Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		try {
			XPathContext vPathContext = ((IWAgent) pOwner).hGetInstance().hPopXPathContext();
			VariableStack vStack = vPathContext.getVarStack();
			vStack.pushVariable(ZXPath.QNAME_VDIALOG, new XObject(pDialog));
			vStack.pushVariable(ZXPath.QNAME_VAGENT, new XObject(pOwner));
			if (pArguments != null) {
				vStack.pushVariable(ZXPath.QNAME_VARGUMENTS, new XObject(pArguments));
			}
			vStack.markGlobalStackFrame();
			vPathContext.setNamespaceContext(new PrefixResolverDefault(this.fSrcRoot));
			// Same variable setup as getString, but the result is read as a node-set rather than a
			// string.
			return HDonneeUtils.hGetNodeFromNodeIterator(this.fXPathCompiled.execute(vPathContext, this.fSrcRoot, vPathContext.getNamespaceContext()).nodeset(), this.fMime);
		}
		catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec au calcul XPath d'une donnee (xpathOnSrc-dynamique).");
		}
	}
	
	public final IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathOnSrcDynamique.");
	}
}
