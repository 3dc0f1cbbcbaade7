/*
 * Holds the settings of an output component type: a cache value for the result, a source data
 * agent, and a list of compiled XSL templates. `xAddTransformation` compiles one stylesheet per
 * call with Xalan and appends it, so the list keeps the order in which the calls were made.
 * Components built from this type are `WComposantSortie` instances.
 */
package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HComposantTypeSortie extends HComposantType {
	protected String fResultatCache = null;
	/**
	 * Stays `IAgentData.NULL` until `xSetSource` is called.
	 */
	protected IAgentData fSource = IAgentData.NULL;
	/**
	 * Created on the first `xAddTransformation`, so `hGetTransformsList` returns null while no
	 * stylesheet has been added.
	 */
	protected ArrayList fTransforms = null;

	//Interface .....................................................................
	public String hGetResultatCache() {
		return fResultatCache;
	}

	public IAgentData hGetSource() {
		return fSource;
	}

	public List hGetTransformsList() {
		return fTransforms;
	}

	public void xAddTransformation(String pTemplateSource, IHSource pDocSource) throws Exception {
		if (fTransforms == null)
			fTransforms = new ArrayList();

		Templates vTemplates = null;
		TransformerFactory vTransFact = null;
		SAXSource vSaxSource = null;
		InputStream vStream = null;
		// The reader is borrowed from a shared pool and handed back in the `finally` block on
		// every path, success or failure.
		XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
		try {
			vTransFact = new TransformerFactoryImpl();
			// The template path is looked up through the calling document's source, not as a plain
			// file path.
			IHSource vDocSource = pDocSource.hFindSourceFromFile(pTemplateSource);
			vDocSource.hSetAliasResolver(this);
			// The same source object resolves both URIs for the transformer and entities for the
			// parser, so references inside the stylesheet go through it.
			vTransFact.setURIResolver(vDocSource);
			vReader.setEntityResolver(vDocSource);
			vStream = vDocSource.hGetInputStream();
			if (vStream != null) {
				InputSource vInputSource = new InputSource(vStream);
				// Without a system id, relative references inside the stylesheet would have no
				// base to resolve against.
				vInputSource.setSystemId(vDocSource.hGetSystemId());
				vSaxSource = new SAXSource(vReader, vInputSource);
				vTemplates = vTransFact.newTemplates(vSaxSource);
				// A template is added only after it compiles, so a failed call leaves the list
				// unchanged.
				fTransforms.add(vTemplates);
			} else
				throw HLogMgr.hNewException("Le fichier template XSL '" + pTemplateSource + "' est introuvable.");

		} catch (Exception e) {
			// Every failure, including a missing file, is rethrown with a message naming this type
			// and the template path.
			throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00e0 la compilation d'un template XSL du composant type '" + this + "':\n" + pTemplateSource);
		} finally {
			// The reader goes back to the pool before the stream is closed.
			HPoolXmlReader.hGet().hFreeXmlReader(vReader);
			if (vStream != null)
				vStream.close();
		}
	}

	//Expand Classes ..............................................................
	/**Obtenir la Classe des Composants de ce ComposantType*/
	@Override
	protected Class xGetClassComposant(){
		return WComposantSortie.class;
	}

	//Construction ................................................................
	public HComposantTypeSortie() {
	}

	//Accesseur .....................................................................
	public void xSetResultatCache(String pCache) {
		fResultatCache = pCache;
	}

	public void xSetSource(IAgentData pSource) {
		fSource = pSource;
	}

}
