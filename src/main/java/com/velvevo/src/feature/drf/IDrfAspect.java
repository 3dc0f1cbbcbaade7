package com.velvevo.src.feature.drf;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;


/**
 * Aspect d'un noeud d'un espace brouillon : état et validation ou abandon du brouillon.
 */
public interface IDrfAspect {

  /**
   * Nodes outside a draft workspace lack this aspect. SrcFeatureDrf then throws rather than
   * returning a default.
   */
  public static final ISrcAspectDef<IDrfAspect> TYPE = new SrcAspectDef<IDrfAspect>(IDrfAspect.class, SrcAspectDef.FLAG_READ_META | SrcAspectDef.FLAG_WRITE_CONTENT);

  public EDrfState getDrfState(boolean pForceToCompute);

  /** Reporte le brouillon dans l'espace de référence. */
  public boolean commitDraft(Object... pOptions) throws Exception;

  /** Abandonne le brouillon (le noeud reprend le contenu de référence). */
  public boolean revertDraft(Object... pOptions);
}
