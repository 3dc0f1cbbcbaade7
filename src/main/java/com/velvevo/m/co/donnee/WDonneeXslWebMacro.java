/*
 * Turns a component's XML into a WebMacro script with an XSL stylesheet, then returns a new
 * WDonneeWebMacroDynamique that holds that script. This object never renders anything itself,
 * since getString and writeValue always throw. The transform runs once per call to wSetComposant,
 * resolving URIs through the universe's source space with the component as alias resolver. The
 * trimmed script can be published to the debug trace before the dynamic data is built.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;

import eu.velvevo.core.dialog.IDialog;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/** Classe qui représente une données statique transformée par un xsl. */
public class WDonneeXslWebMacro extends WDonneeXsl {

	public static HTrace sTraceXslWebMacro = HTraceMgr.hRegister(WDonneeXslWebMacro.class.getName(),"Affiche le script WebMacro produit par le premier xsl d'une donnée de type 'xsl-webmacro'.");

	public WDonneeXslWebMacro() {
		super();
	}

	public int getLevel() throws Exception {
		return 3;
	}

	public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
	}
	
	public void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
		throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
	}

	@Override
	public IAgentData wSetComposant(IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception {
		IHComposantType vCompType = pComposant.hGetComposantType();
		// Traitement xsl.
		// ---------------
		Transformer vTransformer = this.xGetTemplate(vCompType).newTransformer();
		// Resolves URIs from the source space, whereas WDonneeXslOnSrcDynamique2 uses the
		// publication space.
		IHSource vResolver = pComposant.hGetUnivers().hGetEspaceSources().hFindSource(null);
		vResolver.hSetAliasResolver((IHAliasResolver) pComposant);
		vTransformer.setURIResolver(vResolver);
		vCompType.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, vCompType);
		StringWriter vWriter = HPoolBuffer.get().hGetStringWriter();
		DOMSource vSource = new DOMSource(pNodeRoot);
		vSource.setSystemId(vResolver.hGetSystemId());
		vTransformer.transform(vSource, new StreamResult(vWriter));
		// Trimming drops leading and trailing whitespace from the stylesheet output, so the script
		// starts and ends with content.
		String vScript = vWriter.getBuffer().substring(0).trim();
    HPoolBuffer.get().hFreeStringWriter(vWriter);
    if (sTraceXslWebMacro.hIsActive()) sTraceXslWebMacro.hPublishDebug("Script webmacro produit par la XSL pour " + pComposant + " : \n" + vScript);
		// Création de l'agent interne :
		// ----------------------------
    WDonneeWebMacroDynamique vDonneeComp = new WDonneeWebMacroDynamique(pComposant, vScript);
		return vDonneeComp;
	}
}
