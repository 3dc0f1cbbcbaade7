package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'une source capable de retrouver un contenu à partir de son srcId.
 */
public interface IFindContentByIdAspect {

  /**
   * Tried first by SrcFeatureIds.findContentById, before the uri and node lookups.
   */
  public static final ISrcAspectDef<IFindContentByIdAspect> TYPE = new SrcAspectDef<IFindContentByIdAspect>(IFindContentByIdAspect.class, SrcAspectDef.FLAG_RESOLVE_PATH);

  public ISrcContent findContentById(String pSrcId);

}
