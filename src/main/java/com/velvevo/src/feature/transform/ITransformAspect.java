package com.velvevo.src.feature.transform;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

/**
 * Aspect d'un contenu qui réalise lui-même ses transformations.
 */
public interface ITransformAspect {

  /**
   * SrcFeatureTransform.transformContent uses the default transformer path when this aspect is
   * absent or its transform returns null.
   */
  public static final ISrcAspectDef<ITransformAspect> TYPE = new SrcAspectDef<ITransformAspect>(ITransformAspect.class, SrcAspectDef.FLAG_READ_CONTENT);

  /** @return le résultat, ou null si ce contenu ne sait pas réaliser cette transformation. */
  public IByteStream transform(TfmParams pParams) throws TransformContentException, Exception;

}
