package com.velvevo.src.feature.history;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.ISrcNode;

/**
 * Aspect d'un noeud historisé ou supprimé qui peut être restauré ou supprimé définitivement.
 */
public interface IRestorableNodeAspect {

  /**
   * Only historized or trashed nodes expose it; SrcFeatureHistory throws for any other node.
   */
  public static final ISrcAspectDef<IRestorableNodeAspect> TYPE = new SrcAspectDef<IRestorableNodeAspect>(IRestorableNodeAspect.class, SrcAspectDef.FLAG_WRITE_CONTENT);

  /** @return le noeud vivant restauré. */
  public ISrcNode restoreNode(Object... pOptions) throws Exception;

  public void deletePermanentlyNode(Object... pOptions);
}
