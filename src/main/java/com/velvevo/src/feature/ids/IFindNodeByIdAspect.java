package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'une source capable de retrouver un noeud à partir de son srcId.
 */
public interface IFindNodeByIdAspect {

  public static final ISrcAspectDef<IFindNodeByIdAspect> TYPE = new SrcAspectDef<IFindNodeByIdAspect>(IFindNodeByIdAspect.class, SrcAspectDef.FLAG_RESOLVE_PATH);

  /**
   * May return null; SrcFeatureIds checks the result and SrcFeaturePaths turns it into
   * ISrcNode.NULL.
   */
  public ISrcNode findNodeById(String pSrcId);

}
