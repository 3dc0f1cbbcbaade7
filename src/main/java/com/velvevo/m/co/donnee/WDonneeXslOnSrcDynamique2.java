/*
 * Applies the inherited XSL template to the stored element fSrcRoot. A new transformer is
 * configured on every call in xExecuteXsl. writeValue streams the output to the caller's writer,
 * and getString captures it in a pooled StringWriter. getNode builds the output into a new DOM
 * document. The owner must be an IWAgent that is also an IHAliasResolver, since it is cast to
 * both.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.dialog.IDialog;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WDonneeXslOnSrcDynamique2 extends WDonneeXsl implements Cloneable {
	
	protected Element fSrcRoot = null;
	protected IHSource fSource = null;
	
	public WDonneeXslOnSrcDynamique2() {
		super();
	}
	
	public final int getLevel() {
		return 3;
	}
	
	public final String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		// The pooled writer is returned in the finally block even when the transform fails, and
		// the text is copied out first because the buffer is reused.
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		String vResult = "";
		try {
			this.writeValue(vWriter, pDialog, pOwner, pArguments);
			vResult = vWriter.getBuffer().substring(0);
		}
		finally {
			HPoolBuffer.get().hFreeStringWriter(vWriter);
		}
		return vResult;
	}
	
	@Override
	public final void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		Result vResult = new StreamResult(pWriter);
		this.xExecuteXsl(vResult, pDialog, pOwner, pArguments);
	}
	
	public final Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		Document vDoc = HDonneeUtils.hCreateDoc();
		this.xExecuteXsl(new DOMResult(vDoc), pDialog, pOwner, pArguments);
		// Returns the whole result document, not its root element.
		return vDoc;
	}
	
	protected void xExecuteXsl(Result pResult, IDialog pDialog, Object pOwner, Object pArguments) throws TransformerConfigurationException, Exception, TransformerException {
		IWAgent vAgent = (IWAgent) pOwner;
		IWComposant vComposant = vAgent.hGetComposant();
		// A fresh transformer per call keeps this call's parameters and resolver apart from other
		// calls.
		Transformer vTransformer = xGetTemplate(vComposant.hGetComposantType()).newTransformer();
		IHSource vResolver = vComposant.hGetUnivers().hGetEspacePublications().hFindSource(null);
		// The agent resolves aliases met while the stylesheet loads URIs during this transform.
		vResolver.hSetAliasResolver((IHAliasResolver) vAgent);
		vTransformer.setURIResolver(vResolver);
		vComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vAgent);
		vTransformer.setParameter("vDialog", pDialog);
		// vAgent is wrapped in an XObject, while vDialog and vArguments are passed as plain
		// objects.
		vTransformer.setParameter("vAgent", new XObject(vAgent));
		if (pArguments != null) {
			vTransformer.setParameter("vArguments", pArguments);
		}
		DOMSource vSource = new DOMSource(this.fSrcRoot);
		// Giving the source the resolver's system id lets relative URIs in the stylesheet resolve
		// against that base.
		vSource.setSystemId(vResolver.hGetSystemId());
		vTransformer.transform(vSource, pResult);
	}
	
	public final IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathOnSrcDynamique.");
	}
}
