package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;


/**
 * Fragment (partie après '#') d'une refUri, ou null s'il n'y en a pas.
 * Appliquée à chaque valeur si l'argument en donne plusieurs (voir {@link SearchFunc1ArgMultivalued}).
 */
public class RefUri2Fragment extends SearchFunc1ArgMultivalued {

  public RefUri2Fragment() {
  }

  public RefUri2Fragment(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    // The class has no state of its own, so the clone only needs the argument and the concat
    // value.
    return new RefUri2Fragment(pArg1, pConcat);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    if (pEntry == null) return null;
    String vRefUri = pEntry.toString();
    int vSharp = vRefUri.indexOf('#');
    // Only the first '#' splits. "a.xml#sec" gives "sec", "a.xml#" gives "", and "x#y#z" gives
    // "y#z".
    return vSharp >= 0 ? vRefUri.substring(vSharp + 1) : null;
  }
}
