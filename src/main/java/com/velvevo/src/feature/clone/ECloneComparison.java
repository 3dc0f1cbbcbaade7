package com.velvevo.src.feature.clone;

/**
 * Comparaison du contenu d'un clone avec sa base.
 */
public enum ECloneComparison {
  /**
   * Declaration order fixes ordinal() and compareTo; reordering changes both.
   */
  notAvailable, identical, different
}
