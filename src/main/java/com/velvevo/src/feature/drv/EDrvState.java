package com.velvevo.src.feature.drv;

/**
 * État d'un noeud d'un espace dérivé (drv) par rapport à son contenu par défaut (hérité de l'espace maître).
 */
public enum EDrvState {
  // Poids d'agrégation : un dossier prend l'état de plus fort poids parmi ses enfants. Les états à revoir
  // (New, Dirty) l'emportent sur les états pris en compte (Done), et parmi eux les créés sur les surchargés,
  // les surchargés sur les hérités.
  /** Non calculé (dossier dont les enfants n'ont pas été agrégés). */
  notComputed(false, 10),
  /** Créé dans l'espace dérivé, non calculé. */
  createdNotComputed(true, 11),
  /** Hérité, non surchargé. */
  notOverriden(false, 0),
  /** Hérité, le contenu par défaut a changé depuis la dernière prise en compte. */
  notOverridenDirty(false, 5),
  /** Hérité, changements du contenu par défaut pris en compte. */
  notOverridenDone(false, 1),
  /** Surchargé, jamais pris en compte. */
  overridenNew(false, 8),
  /** Surchargé, le contenu a changé depuis la dernière prise en compte. */
  overridenDirty(false, 6),
  /** Surchargé, à jour. */
  overridenDone(false, 2),
  /** Créé, jamais pris en compte. */
  createdNew(true, 9),
  /** Créé, modifié depuis la dernière prise en compte. */
  createdDirty(true, 7),
  /** Créé, à jour. */
  createdDone(true, 3),
  /** Supprimé dans l'espace dérivé. */
  erased(false, 4);

  /**
   * True only for the created* states; erased and the overriden states leave it false.
   */
  private final boolean fCreated;
  private final int fAggregationWeight;

  /**
   * The weights 0 to 11 are each used once, so aggregation never ties. Example: children
   * notOverridenDone (1) and overridenDirty (6) give the folder overridenDirty.
   */
  private EDrvState(boolean pCreated, int pAggregationWeight) {
    fCreated = pCreated;
    fAggregationWeight = pAggregationWeight;
  }

  /** Noeud créé dans l'espace dérivé (sans contenu par défaut). */
  public boolean isCreated() {
    return fCreated;
  }

  /** Poids de cet état quand les états des enfants d'un dossier sont agrégés (le plus fort l'emporte). */
  public int getAggregationWeight() {
    return fAggregationWeight;
  }
}
