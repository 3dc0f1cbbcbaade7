package com.velvevo.src.feature.drv;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect d'un noeud d'un espace dérivé (drv).
 */
public interface IDrvAspect {

  /**
   * getAspect returns null for nodes outside a derived workspace. Callers must check for it before
   * asking for a state or an axis.
   */
  public static final ISrcAspectDef<IDrvAspect> TYPE = new SrcAspectDef<IDrvAspect>(IDrvAspect.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_CONTENT);

  public EDrvState getDrvState(boolean pForceToCompute) throws Exception;

  /** Axe du contenu par défaut. */
  public String getDefaultContentAxis() throws Exception;

  /** Supprime la surcharge : le noeud reprend le contenu par défaut. */
  public boolean deleteOverridenContent(Object... pOptions) throws Exception;

  /** Marque les changements du contenu par défaut comme pris en compte. */
  public EDrvState markOverrideDone(Object... pOptions) throws Exception;
}
