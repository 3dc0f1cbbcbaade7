package com.velvevo.src.feature.clone;

/**
 * Surcharge du contenu d'un clone par rapport à sa base.
 */
public enum ECloneOverride {
  /**
   * Declaration order fixes ordinal() and compareTo; reordering changes both.
   */
  notOverriden, overriden, lastRejected
}
