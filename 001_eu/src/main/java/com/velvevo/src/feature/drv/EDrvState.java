package com.velvevo.src.feature.drv;

/**
 * État d'un noeud d'un espace dérivé (drv) par rapport à son contenu par défaut (hérité de l'espace maître).
 */
public enum EDrvState {
  /** Non calculé (dossier dont les enfants n'ont pas été agrégés). */
  notComputed,
  /** Créé dans l'espace dérivé, non calculé. */
  createdNotComputed,
  /** Hérité, non surchargé. */
  notOverriden,
  /** Hérité, le contenu par défaut a changé depuis la dernière prise en compte. */
  notOverridenDirty,
  /** Hérité, changements du contenu par défaut pris en compte. */
  notOverridenDone,
  /** Surchargé, jamais pris en compte. */
  overridenNew,
  /** Surchargé, le contenu a changé depuis la dernière prise en compte. */
  overridenDirty,
  /** Surchargé, à jour. */
  overridenDone,
  /** Créé, jamais pris en compte. */
  createdNew,
  /** Créé, modifié depuis la dernière prise en compte. */
  createdDirty,
  /** Créé, à jour. */
  createdDone,
  /** Supprimé dans l'espace dérivé. */
  erased
}
