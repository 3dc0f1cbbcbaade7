package com.velvevo.src.feature.search;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.search.ISearchExecutor;

import java.util.List;

/**
 * Aspect d'une source qui fournit ses propres exécuteurs de recherche (en plus de l'exécuteur par défaut).
 */
public interface ISearchAspect {

  public static final ISrcAspectDef<ISearchAspect> TYPE = new SrcAspectDef<ISearchAspect>(ISearchAspect.class, SrcAspectDef.FLAG_READ_CONTENT | SrcAspectDef.FLAG_READ_META);

  /**
   * SrcFeatureSearch.listExecutors passes a list that already holds the default executor first.
   * Implementations append after it.
   */
  public void listExecutors(List<ISearchExecutor> pListToAppend) throws Exception;

}
