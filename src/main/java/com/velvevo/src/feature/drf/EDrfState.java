package com.velvevo.src.feature.drf;

/**
 * État d'un noeud d'un espace brouillon (drf) par rapport à l'espace de référence.
 */
public enum EDrfState {
  /** Identique à la référence. */
  notOverriden,
  /** Modifié dans le brouillon. */
  overriden,
  /** Créé dans le brouillon. */
  created,
  /** Supprimé dans le brouillon. */
  erased
}
