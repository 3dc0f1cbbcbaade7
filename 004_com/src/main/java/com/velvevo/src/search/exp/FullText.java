/*
 * Holds the settings of a full-text filter expression: the text to search for as an
 * ISearchFunction, an option string, and the data keys under which results and score are stored.
 * initFromXml reads these from the attributes of an XML element. When the text is not given as a
 * "textSearch" attribute, it returns a SAX handler that builds the function from a nested
 * "textSearch" element instead. Both data keys default to the shared keys declared in
 * FuzzyResults.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * [SourceExp]FullText : Seul les fichiers avec correspondance à la recherche fulltext pour la query en cours
 * sont retenu.
 */
public class FullText extends ExpBase {

	public static String ID = "FullText";

	/**
	 * Option tokens have a semicolon on each side, ";c;" for case sensitive and ";w;" for whole
	 * word, and are expected inside fOptions.
	 */
	public static final String OPTION_CASESENSITIVE = ";c;";
	public static final String OPTION_WHOLEWORD = ";w;";


	/**
	 * La recherche en texte "brut" à effectuer.
	 */
	protected ISearchFunction fRawTextSearch = null;
	
	/**
	 * [;c;|;w;...]
	 */
	protected String fOptions = null;
	
	/**
	 * La dataKey pour recevoir les résultats.
	 */
	protected String fDataKeyResults = FuzzyResults.DATAKEY_FULLTEXTRESULTS;

	/**
	 * La dataKey pour recevoir le score.
	 */
	protected String fDataKeyScore = FuzzyResults.DATAKEY_FULLTEXTSCORE;


	@Override
	public String getIdExp() {
		return ID;
	}

	public ISearchFunction getRawTextSearch() {
		return fRawTextSearch;
	}

	public void setRawTextSearch(ISearchFunction pRawTextSearch) {
		fRawTextSearch = pRawTextSearch;
	}

	public String getOptions() {
		return fOptions;
	}

	public void setOptions(String pOptions) {
		fOptions = pOptions;
	}

	public String getDataKeyResults() {
		return fDataKeyResults;
	}

	public void setDataKeyResults(String pDataKeyResults) {
		// intern() is called on the argument, so a null key throws NullPointerException.
		fDataKeyResults = pDataKeyResults.intern();
	}

	public String getDataKeyScore() {
		return fDataKeyScore;
	}

	public void setDataKeyScore(String pDataKeyScope) {
		fDataKeyScore = pDataKeyScope.intern();
	}

	
	@Override
	public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
		String vDataKey = pAtts.getValue("dataKeyResults");
		if(vDataKey != null) {
			setDataKeyResults(vDataKey);
		}
		// The score key is read from the attribute named "dataKeyScope".
		vDataKey = pAtts.getValue("dataKeyScope");
		if(vDataKey != null) {
			setDataKeyScore(vDataKey);
		}
		vDataKey = pAtts.getValue("options");
		if(vDataKey != null) {
			setOptions(vDataKey);
		}
		// An attribute value takes priority: it becomes a constant function, and returning null
		// means no child handler is installed.
		String vText = pAtts.getValue("textSearch");
		if(vText != null) {
			fRawTextSearch = new ConstantFunc(vText);
			return null;
		} else {
			// The handler reacts only to a "textSearch" child, building the function from that
			// element's attributes; other element names leave the field unchanged.
			return new SaxHandlerExpBase() {
				@Override
				protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
					if(pLocalName == "textSearch") {
						fRawTextSearch = newFunc(pAttributes);
					}
					return false;
				}
			};
		}
	}

}
