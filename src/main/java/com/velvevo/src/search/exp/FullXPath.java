/*
 * Expression holding the settings of an XPath filter: the XPath to match, an optional XPath whose
 * matches serve as a preview, the data keys for results and score, and namespace declarations by
 * prefix. Unlike the other expressions here, initFromXml always returns a SAX handler. It reads
 * attributes first, and nested "xpathSearch", "xpathPreview" or "ns" elements can then set or
 * override those values. Both data keys default to the same FuzzyResults keys that FullText uses.
 * The namespace map is created only on the first declaration.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * [SourceExp]FullXPath : Seul les fichiers avec correspondance à la recherche XPath pour la query en cours
 * sont retenu.
 */
public class FullXPath extends ExpBase {

	public static String ID = "FullXPath";

	/**
	 * L'expression XPath permettant de filtrer du contenu
	 */
	protected ISearchFunction fXpathSearch;
	
	/**
	 * Si renseigné, capture un contenu à servir en preview de la recherche.
	 */
	protected ISearchFunction fXpathPreview;
	
	/**
	 * La dataKey pour recevoir les résultats.
	 */
	protected String fDataKeyResults = FuzzyResults.DATAKEY_FULLTEXTRESULTS;

	/**
	 * La dataKey pour recevoir le score.
	 */
	protected String fDataKeyScore = FuzzyResults.DATAKEY_FULLTEXTSCORE;

	/**
	 * Les déclarations d'espace de nommage, indexé sur le préfixe.
	 */
	protected Map<String, String> fNs;
	

	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getXpathSearch() {
		return fXpathSearch;
	}

	public void setXpathSearch(ISearchFunction pXpathSearch) {
		fXpathSearch = pXpathSearch;
	}

	public ISearchFunction getXpathPreview() {
		return fXpathPreview;
	}

	public void setXpathPreview(ISearchFunction pXpathPreview) {
		fXpathPreview = pXpathPreview;
	}


	public String getDataKeyResults() {
		return fDataKeyResults;
	}

	public void setDataKeyResults(String pDataKeyResults) {
		fDataKeyResults = pDataKeyResults.intern();
	}

	public String getDataKeyScore() {
		return fDataKeyScore;
	}

	public void setDataKeyScore(String pDataKeyScore) {
		fDataKeyScore = pDataKeyScore.intern();
	}

	public Map<String, String> getNs() {
		// Returns an immutable empty map when no namespace was declared, so callers never get
		// null, but they cannot add entries through the returned map.
		return fNs != null ? fNs : Collections.EMPTY_MAP;
	}
	
	/**
	 * Declaring a prefix a second time replaces its URI.
	 */
	public void putNs(String pPrefix, String pUri) {
		if(fNs == null) {
			fNs = new HashMap<String, String>();
		}
		fNs.put(pPrefix, pUri);
	}

	
	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		String vXpathSearch = pAtts.getValue("xpathSearch");
		if(vXpathSearch != null) {
			fXpathSearch = new ConstantFunc(vXpathSearch);
		}
		String vXpathPreview = pAtts.getValue("xpathPreview");
		if(vXpathPreview != null) {
			fXpathPreview = new ConstantFunc(vXpathPreview);
		}

		String vDataKey = pAtts.getValue("dataKeyResults");
		if(vDataKey != null) {
			setDataKeyResults(vDataKey);
		}
		// The score key is read from the attribute named "dataKeyScope".
		vDataKey = pAtts.getValue("dataKeyScope");
		if(vDataKey != null) {
			setDataKeyScore(vDataKey);
		}
		
		// The handler is returned even when both XPaths came from attributes, so a nested element
		// read later replaces the attribute value.
		return new SaxHandlerExpBase() {
			@Override
			protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
				if(pLocalName == "xpathSearch") {
					fXpathSearch = newFunc(pAttributes);
				} else if(pLocalName == "xpathPreview") {
					fXpathPreview = newFunc(pAttributes);
				} else if(pLocalName == "ns") {
					if(fNs == null) {
						fNs = new HashMap<String, String>();
					}
					// The prefix and uri attributes are stored as read; a missing attribute gives
					// a null key or value in the map.
					fNs.put(pAttributes.getValue("prefix"), pAttributes.getValue("uri"));
				}
				return false;
			}
		};
		
	}

}
