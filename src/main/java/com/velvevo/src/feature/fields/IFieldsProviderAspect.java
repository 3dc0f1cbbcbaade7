package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Aspect d'un contenu qui renseigne lui-même ses données (voir {@link SrcFeatureFields}).
 */
public interface IFieldsProviderAspect {

  /**
   * Consulted first by SrcFeatureFields.fillFields. Whatever it fills is kept, because standard
   * values are only computed for keys left unfilled.
   */
  public static final ISrcAspectDef<IFieldsProviderAspect> TYPE = new SrcAspectDef<IFieldsProviderAspect>(IFieldsProviderAspect.class, SrcAspectDef.FLAG_READ_PROPERTIES | SrcAspectDef.FLAG_READ_META);

  /** Renseigne les données demandées que ce contenu connaît. */
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception;

}
