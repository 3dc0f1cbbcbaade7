package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

/**
 * Aspect d'un noeud qui produit lui-même le résultat d'une transformation sous forme de noeud.
 */
public interface ITransformAsNodeAspect {

  /**
   * SrcFeatureTransform.transformAsNode falls back to the default transformer when this aspect is
   * missing or returns null.
   */
  public static final ISrcAspectDef<ITransformAsNodeAspect> TYPE = new SrcAspectDef<ITransformAsNodeAspect>(ITransformAsNodeAspect.class, SrcAspectDef.FLAG_READ_CONTENT);

  /** @return le noeud résultat, ou null si ce noeud ne sait pas réaliser cette transformation. */
  public ISrcNode transformAsNode(TfmParams pParams) throws TransformContentException, Exception;

}
