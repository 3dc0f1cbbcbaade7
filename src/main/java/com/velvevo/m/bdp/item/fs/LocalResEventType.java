package com.velvevo.m.bdp.item.fs;

/**
 * Evénements du gestionnaire de ressources locales transmis aux IResListerner : début et fin d'une session de mise à
 * jour, ajout d'une ressource locale.
 */
public enum LocalResEventType {
  /**
   * Constants are matched by name. Renaming one changes name() and valueOf().
   */
  startSession, endSession, addedLocalRes
}
