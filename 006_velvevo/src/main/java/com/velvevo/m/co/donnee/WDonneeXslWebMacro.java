/*
 * Turns an XSL template into a WebMacro script for one component and hands that script to a
 * WDonneeWebMacroDynamique, which is the object that later produces values. This class yields no
 * value itself: hGetValue and hWriteValue always throw, so callers must call wSetComposant and use
 * the object it returns. wSetComposant transforms the given DOM element, using a source from the
 * component's universe as URI resolver. It collects the output in a pooled StringWriter, trims it
 * and wraps it.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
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

public class WDonneeXslWebMacro  extends WDonneeXsl  {
	private static final long serialVersionUID = 8202041533769329545L;
	/**
	 * Registered once per class load. The script is built into a debug message only when this
	 * trace is active, so otherwise no concatenation happens.
	 */
	public static HTrace sTraceXslWebMacro = HTraceMgr.hRegister(WDonneeXslWebMacro.class.getName(),"Affiche le script WebMacro produit par le premier xsl d'une donnée de type 'xsl-webmacro'." );

	public WDonneeXslWebMacro(){
	}

  public int hGetLevel() throws Exception {
    return 3;
  }
  public String hGetValue(IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
  	throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }
  public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pVTrad, Object pOptions) throws Exception {
  	throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }
  public IWADonnee wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{
    IHComposantType vCompType = pComposant.hGetComposantType();
    Transformer vTransformer = fTemplate.newTransformer();
    IHSource vResolver = pComposant.hGetUnivers().hGetEspaceSources().hFindSource(null);
    // The component is cast to IHAliasResolver, so a component that does not implement it fails
    // here with a ClassCastException before any transform runs.
    vResolver.hSetAliasResolver((IHAliasResolver)pComposant);
    vTransformer.setURIResolver(vResolver);
    vCompType.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vCompType);
    StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
    DOMSource vSource = new DOMSource(pNodeRoot);
    // Gives the DOM input the resolver's system id, so relative URIs met during the transform have
    // that source as their base.
    vSource.setSystemId(vResolver.hGetSystemId());
		vTransformer.transform(vSource , new StreamResult(vWriter));
    // The text is copied and trimmed before the writer is handed back to the pool on the next
    // line.
    String vScript = vWriter.getBuffer().substring(0).trim();
    HPoolBuffer.get().hFreeStringWriter(vWriter);
		if (sTraceXslWebMacro.hIsActive()) sTraceXslWebMacro.hPublishDebug("Script webmacro produit par la XSL pour "+pComposant+" : \n"+vScript);
    WDonneeWebMacroDynamique vDonneeComp = new WDonneeWebMacroDynamique(pComposant, vScript);
    return vDonneeComp;
  }

}
