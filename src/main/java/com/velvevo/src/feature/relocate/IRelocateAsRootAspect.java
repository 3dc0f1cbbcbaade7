package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un noeud capable de se présenter comme racine (uri "") de sa propre sous-arborescence.
 */
public interface IRelocateAsRootAspect {

  public static final ISrcAspectDef<IRelocateAsRootAspect> TYPE = new SrcAspectDef<IRelocateAsRootAspect>(IRelocateAsRootAspect.class, SrcAspectDef.FLAG_BIJECTION);

  /**
   * SrcFeatureRelocate uses this instead of its generic RelocateRootWrapper.
   */
  public ISrcNode relocateAsRoot();

}
