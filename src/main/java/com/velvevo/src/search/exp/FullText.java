/*
 * Configures a full-text search expression from XML: the search text, a raw options string and the
 * data keys under which results and score are stored. initFromXml takes the text either from a
 * textSearch attribute, which becomes a constant function with no handler returned, or from a
 * textSearch child element read by the SAX handler it returns instead. The class only stores these
 * settings.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Teste avec un raw content search l'ensemble des items, et retourne le score et les items identifiés.
 * On peut indiquer 3 flags :
 * <ul>
 * <li>c = case sensitive</li>
 * <li>w = whole word</li>
 * <li>n = uriLeaf name</li>
 * </ul>
 * 
 */
public class FullText extends ExpBase {
  public static String ID = "FullText";

  public static final String OPTION_CASESENSITIVE = ";c;";
  public static final String OPTION_WHOLEWORD = ";w;";
  public static final String OPTION_InSrcUriLeafName = ";n;";

  protected ISearchFunction fRawTextSearch = null;
  /**
   * Kept exactly as given by the options attribute; no parsing or checking of the flags happens
   * here.
   */
  protected String fOptions = null;
  /**
   * Both keys default to FuzzyResults constants and are replaced only when the matching attribute
   * is present.
   */
  protected String fDataKeyResults = FuzzyResults.DATAKEY_FULLTEXTRESULTS;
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
    // Interned, so the stored key is the canonical instance of its string value.
    fDataKeyResults = pDataKeyResults.intern();
  }

  public String getDataKeyScore() {
    return fDataKeyScore;
  }

  public void setDataKeyScore(String pDataKeyScore) {
    fDataKeyScore = pDataKeyScore.intern();
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vDataKey = pAtts.getValue("dataKeyResults");
    if (vDataKey != null) {
      setDataKeyResults(vDataKey);
    }
    // The score key is read from the attribute named dataKeyScope.
    vDataKey = pAtts.getValue("dataKeyScope");
    if (vDataKey != null) {
      setDataKeyScore(vDataKey);
    }
    vDataKey = pAtts.getValue("options");
    if (vDataKey != null) {
      setOptions(vDataKey);
    }
    String vText = pAtts.getValue("textSearch");
    if (vText != null) {
      fRawTextSearch = new ConstantFunc(vText);
      // No handler is returned, so the text comes only from the attribute.
      return null;
    } else {
      return new SaxHandlerExpBase() {

        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          // Only a textSearch element sets the function, and a later one overwrites an earlier
          // one.
          if (pLocalName == "textSearch") {
            fRawTextSearch = newFunc(pAttributes);
          }
          return false;
        }

      };
    }
  }

}
