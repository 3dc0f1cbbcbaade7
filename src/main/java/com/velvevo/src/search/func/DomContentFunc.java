/*
 * Gives the DOM document of the current result row's source node, as held by the cached-objects
 * feature. It needs no argument, data key or compile step, so initFromXml returns null and compile
 * returns this instance.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Document DOM du contenu de la ligne courante (null si ce n'est pas un fichier XML).
 */
public class DomContentFunc implements ISearchFunction {

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      // Checked exceptions from reading the node are wrapped unchecked, since evaluate declares
      // none.
      return SrcFeatureCachedObjects.getDom(pContext.getCurrentRow().getSrcNode(), true);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /** Lecture et analyse du contenu : coûteux. */
  @Override
  public int getCostFuncHint() {
    // Ranked between the responsibilities lookup (5) and the sub-request functions (100).
    return 50;
  }

  @Override
  public void listDataToProvide(Collection<String> pDataKeys) {
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception {
    return null;
  }

  @Override
  public ISearchFunction compile(ISearchRequest pRequest, List<ISearchExecutor> pExecutors) {
    return this;
  }
}
