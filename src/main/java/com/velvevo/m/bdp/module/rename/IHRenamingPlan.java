package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

/**
 * Plan de renommage : dit comment réécrire les références (refUri) d'un contenu copié ou déplacé.
 */
public interface IHRenamingPlan {

  /**
   * Fixe le contenu en cours de réécriture : sa source et sa cible. Appelé avant chaque réécriture de flux.
   */
  public void setCurrentContext(ISrcNode pSrcFrom, ISrcNode pSrcTarget);

  /**
   * @return la nouvelle valeur de la référence, ou pOldRefUri si elle ne change pas.
   */
  public String getNewRefUri(String pOldRefUri);

  /**
   * @return true si la référence désigne un contenu couvert par ce plan.
   */
  public boolean isInPlan(String pRefUri);

}
