package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'une source capable de retrouver l'uri d'un contenu à partir de son srcId.
 */
public interface IFindUriByIdAspect {

  /**
   * SrcFeatureIds.findUriById prefers this over IFindNodeByIdAspect, and the node and content
   * lookups fall back to it.
   */
  public static final ISrcAspectDef<IFindUriByIdAspect> TYPE = new SrcAspectDef<IFindUriByIdAspect>(IFindUriByIdAspect.class, SrcAspectDef.FLAG_RESOLVE_PATH);

  /** @return l'uri, ou null si l'id est inconnu. */
  public String findUriById(String pSrcId);

}
