package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.src.transform.TfmParams;

/**
 * Aspect d'un noeud résultat d'une transformation : sa source et les paramètres de la transformation.
 */
public interface ITransformedNodeAspect {

  public static final ISrcAspectDef<ITransformedNodeAspect> TYPE = new SrcAspectDef<ITransformedNodeAspect>(ITransformedNodeAspect.class, SrcAspectDef.FLAG_BIJECTION | SrcAspectDef.FLAG_READ_META);

  public TfmParams getTransformParams() throws Exception;

  public ISrcNode getTransformSource() throws Exception;

  /**
   * For TransformedNode, the uri is the source uri, then ';', then the params' query string, then
   * the result node's uri.
   */
  public String getTransformUri() throws Exception;

}
