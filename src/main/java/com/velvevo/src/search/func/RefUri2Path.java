package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.helpers.base.SearchFunc1ArgMultivalued;
import com.velvevo.src.feature.ids.SrcFeatureIds;

/**
 * Uri désignée par une refUri (un srcId est résolu dans la source, une uri est conservée).
 * Appliquée à chaque valeur si l'argument en donne plusieurs (voir {@link SearchFunc1ArgMultivalued}).
 */
public class RefUri2Path extends SearchFunc1ArgMultivalued {

  public RefUri2Path() {
  }

  public RefUri2Path(ISearchFunction pArg1, String pConcat) {
    super(pArg1, pConcat);
  }

  @Override
  protected ISearchFunction cloneFunc(ISearchFunction pArg1, String pConcat) {
    return new RefUri2Path(pArg1, pConcat);
  }

  @Override
  public Object evaluateEntry(Object pEntry, ISearchContext.ISearchContextInternal pContext) {
    if (pEntry == null) return null;
    String vRefUri = pEntry.toString();
    int vSharp = vRefUri.indexOf('#');
    // The fragment is removed first, so the srcId test sees only the part before '#'. For example,
    // "id#frag" is tested as "id".
    if (vSharp >= 0) vRefUri = vRefUri.substring(0, vSharp);
    // A srcId is looked up from getSrcFrom. Anything else is returned unchanged, whether or not it
    // names an existing node.
    if (SrcFeatureIds.isSrcId(vRefUri)) return SrcFeatureIds.findUriById(pContext.getSrcFrom(), vRefUri);
    return vRefUri;
  }
}
