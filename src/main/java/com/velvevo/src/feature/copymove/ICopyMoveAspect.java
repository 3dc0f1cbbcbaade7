package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect d'un noeud cible qui réalise lui-même la copie ou le déplacement d'un autre noeud vers lui (voir
 * {@link SrcFeatureCopyMove}).
 */
public interface ICopyMoveAspect {

  /**
   * Looked up on the target node, not the source. Without it, copy and move fall back to
   * defaultCopy and defaultMove.
   */
  public static final ISrcAspectDef<ICopyMoveAspect> TYPE = new SrcAspectDef<ICopyMoveAspect>(ICopyMoveAspect.class, SrcAspectDef.FLAG_WRITE_CONTENT);

  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception;

}
