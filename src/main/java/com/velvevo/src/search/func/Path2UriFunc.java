package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;
import eu.velvevo.commons.util.lang.TunneledException;

/**
 * Uri désignée par un chemin, résolu depuis la ligne courante.
 * Appliquée à chaque valeur si l'argument en donne plusieurs (voir {@link SearchFunc1ArgMultivalued}).
 */
public class Path2UriFunc extends SearchFunc1ArgMultivalued {

  public Path2UriFunc() {
  }

  public Path2UriFunc(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    // The class has no state of its own, so the clone only needs the argument and the concat
    // value.
    return new Path2UriFunc(pArg1, pConcat);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    if (pEntry == null) return null;
    try {
      // The entry is resolved through its text form, so values that are not strings are converted
      // with toString first.
      return pContext.resolvePath2Uri(pEntry.toString());
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
