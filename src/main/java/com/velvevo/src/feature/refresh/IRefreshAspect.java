package com.velvevo.src.feature.refresh;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un contenu dont l'état est mis en cache et peut être rafraîchi depuis sa source.
 */
public interface IRefreshAspect {

  /**
   * SrcFeatureRefresh treats a content without this aspect as always up to date.
   */
  public static final ISrcAspectDef<IRefreshAspect> TYPE = new SrcAspectDef<IRefreshAspect>(IRefreshAspect.class, SrcAspectDef.FLAG_BIJECTION);

  /**
   * @return vrai si le contenu a pu être rafraîchi (il reflète alors l'état de sa source).
   */
  public boolean refresh();

}
