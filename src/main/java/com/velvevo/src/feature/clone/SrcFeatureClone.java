/*
 * Declares interned data keys for clone and proxy fields; a fields collector matches keys by
 * identity first, then by equality.
 */
package com.velvevo.src.feature.clone;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Clones et proxys.
 */
public class SrcFeatureClone {

  public static final String DATAKEY_CLN_TYPE = FieldsCollectorBuilder.declareDataKey("clnType");
  public static final String DATAKEY_CLN_COMPARE = FieldsCollectorBuilder.declareDataKey("clnCompare");
  public static final String DATAKEY_CLN_IS_PROXY_COMPARABLE_CONTENT = FieldsCollectorBuilder.declareDataKey("clnIsPrxComparableContent");

}
