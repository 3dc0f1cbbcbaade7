package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;
import com.velvevo.src.feature.uris.SrcFeatureUris;

/**
 * Nom de la feuille (dernier segment) d'une uri.
 * Appliquée à chaque valeur si l'argument en donne plusieurs (voir {@link SearchFunc1ArgMultivalued}).
 */
public class Uri2LeafNameFunc extends SearchFunc1ArgMultivalued {

  public Uri2LeafNameFunc() {
  }

  public Uri2LeafNameFunc(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    // The clone keeps the separator, so compiling does not change how array results are joined.
    return new Uri2LeafNameFunc(pArg1, pConcat);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    // A null entry stays null, and the multivalued base then drops it from array results.
    return pEntry != null ? SrcFeatureUris.extractLeafNameFromUri(pEntry.toString()) : null;
  }
}
