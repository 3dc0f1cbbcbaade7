package com.velvevo.src.feature.responsibility;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Responsabilités des utilisateurs sur les noeuds.
 */
public class SrcFeatureResponsibility {

  /** Donnée : utilisateurs impliqués. */
  public static final String DATAKEY_INVOLVED_USERS = FieldsCollectorBuilder.declareDataKey("rspUsers");

}
