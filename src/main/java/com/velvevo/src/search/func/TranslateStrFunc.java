package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Remplace des caractères, comme la fonction XPath translate() : chaque caractère de <code>from</code> est
 * remplacé par le caractère de même rang de <code>to</code>, ou supprimé si <code>to</code> est plus court. Sans
 * <code>from</code>, la valeur est convertie en chaîne.
 */
public class TranslateStrFunc extends SearchFunc1ArgMultivalued {

  /**
   * Null means no translation: evaluateEntry then only converts each value to a string.
   */
  protected String fFrom = null;

  /**
   * Never null, because both the constructor and initFromXml replace a missing value with "". This
   * lets evaluateEntry call length() without a check.
   */
  protected String fTo = "";

  public TranslateStrFunc() {
  }

  public TranslateStrFunc(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  public TranslateStrFunc(ISearchFunction pArg1, String pConcat, String pFrom, String pTo) {
    super(pArg1, pConcat);
    fFrom = pFrom;
    fTo = pTo != null ? pTo : "";
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    return new TranslateStrFunc(pArg1, pConcat, fFrom, fTo);
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    fFrom = pAtts.getValue("from");
    String vTo = pAtts.getValue("to");
    fTo = vTo != null ? vTo : "";
    return super.initFromXml(pAtts);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    if (pEntry == null) return null;
    String vStr = pEntry.toString();
    if (fFrom == null || fFrom.length() == 0) return vStr;
    StringBuilder vSb = new StringBuilder(vStr.length());
    for (int i = 0; i < vStr.length(); i++) {
      char vCh = vStr.charAt(i);
      // indexOf takes the first match, so for a character repeated in fFrom only its first
      // position counts. For example, from "abc" and to "x" turn "cab" into "x".
      int vIdx = fFrom.indexOf(vCh);
      if (vIdx < 0) vSb.append(vCh);
      else if (vIdx < fTo.length()) vSb.append(fTo.charAt(vIdx));
    }
    return vSb.toString();
  }
}
