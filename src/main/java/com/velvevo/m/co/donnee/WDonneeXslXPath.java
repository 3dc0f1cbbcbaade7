/*
 * Produces an XPath expression from an XSL template for one component and returns it loaded into a
 * WDonneeXPathDouble. The transform runs as in the WebMacro variant, with two differences: the
 * component itself is passed to the stylesheet as the parameter vComp, and public aliases are set
 * for the component rather than its type. The final methods hGetValue and hWriteValue always
 * throw, so only the object returned by wSetComposant gives values.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class WDonneeXslXPath  extends WDonneeXsl  {
	private static final long serialVersionUID = 1423270289680054349L;
	public static HTrace sTraceXslXpath = HTraceMgr.hRegister(WDonneeXslXPath.class.getName(),"Affiche la chaine XPath produite par le XSL d'une donnée de type 'xsl-xpath'." );

	@Override
	public final int hGetLevel(){
		return 3;
	}

	@Override
	public final String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathDouble.");
	}

	@Override
	public final void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathDouble.");
	}

	@Override
	public final IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{
    Transformer vTransformer = fTemplate.newTransformer();
    IHSource vResolver = pComposant.hGetUnivers().hGetEspaceSources().hFindSource(null);
    // The component must implement IHAliasResolver, or this cast throws before the transform.
    vResolver.hSetAliasResolver((IHAliasResolver)pComposant);
    vTransformer.setURIResolver(vResolver);
    pComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, pComposant);
    vTransformer.setParameter("vComp", pComposant);
    StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
    DOMSource vSource = new DOMSource(pNodeRoot);
    vSource.setSystemId(vResolver.hGetSystemId());
		vTransformer.transform(vSource , new StreamResult(vWriter));
    WDonneeXPathDouble vXPathDyn = new WDonneeXPathDouble();
    // Trimming drops whitespace the stylesheet emits around the expression, so an output of "\n
    // @code \n" loads as "@code".
    String vRes = vWriter.getBuffer().substring(0).trim();
    // The text must be taken out of the buffer before this call, because the writer goes back to
    // the pool here.
    HPoolBuffer.get().hFreeStringWriter(vWriter);
		if (sTraceXslXpath.hIsActive()) sTraceXslXpath.hPublishDebug("Xsl-XPath de ["+pComposant+"] : "+vRes);
    vXPathDyn.xLoadXPath(pComposant, vRes, null);
    return vXPathDyn;
  }

}
