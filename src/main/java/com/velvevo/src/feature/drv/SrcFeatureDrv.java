/*
 * Declares the interned data keys under which a fields collector asks for derived-workspace state,
 * forced state and default-content axis.
 */
package com.velvevo.src.feature.drv;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Espaces dérivés (drv).
 */
public class SrcFeatureDrv {

  public static final String DATAKEY_DRV_STATE = FieldsCollectorBuilder.declareDataKey("drvSt");
  public static final String DATAKEY_DRV_STATE_FORCED = FieldsCollectorBuilder.declareDataKey("drvStForced");
  public static final String DATAKEY_DRV_AXISDEFAULTCONTENT = FieldsCollectorBuilder.declareDataKey("drvAxisDefCo");

}
