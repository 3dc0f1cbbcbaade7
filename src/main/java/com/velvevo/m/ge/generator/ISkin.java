package com.velvevo.m.ge.generator;

/**
 * Habillage (skin) proposé pour une génération.
 */
public interface ISkin {

  /** Code de l'habillage. */
  public String getCode();

  /**
   * Title of the skin.
   */
  public String getTitle();

  /** Propriétaire de l'habillage (pack ou atelier qui le fournit). */
  public String getOwner();
}
