package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffScore;
import eu.velvevo.diff.bcd.api.IDiffScoreComparator;

/**
 * Compare deux résultats de diff. Le meilleur résultat est celui qui est le plus proche de l'arbre source, c'est à dire qui remplace au maximum les
 * nœuds plutôt que de les supprimer et créer. <br>
 * Par exemple dans le cas d'un portage d'un document revu/modifié sur une version antérieur :<br>
 * * on préférera modifier un noeud (même si le contenu est totalement différent), plutôt que de le supprimer puis le re-ajouter<br>
 * * on préférera supprimer un noeud qu'on aurait pu utiliser ailleurs, plutôt que de le re-ajouter car il n'existe plus dans la source.
 */
public class DiffSimilComparator implements IDiffScoreComparator {

  /**
   * On a full tie, isBetter returns false, so pResult2 is returned.
   */
  @Override
  public <T extends IDiffScore> T getBest(T pResult1, T pResult2) {
    return isBetter(pResult1.getEquivalencesScore(), pResult1.getRemovesScore(), pResult1.getChangesScore(), pResult1.getAddsScore(), pResult2) ? pResult1
        : pResult2;
  }

  /**
   * Returns true when pPending can no longer beat pBest, so the search can drop it early. A null
   * pBest means nothing has been kept yet, so pending is never worse.
   */
  @Override
  public boolean isAlreadyWorst(IDiffScore pPending, IDiffScore pBest) {
    if (pBest == null) {
      // tjs mieux
      return false;
    } else {
      // le score total est inchangé (bornes pas changé) mais on considère qu'on peut encore avoir 100% d'équivalence
      // on considère que si les removes sont resté à 0, on arrivera peut être à ADAPTER des ADD, donc
      // sinon, tout les noeuds restant seront des ADD. On est sur cette illusion...
      int vTotalPending = pPending.getChangesScore() + pPending.getRemovesScore() + pPending.getAddsScore();
      // Optimistic bound: every point not yet spent on changes, removes or adds is counted as a
      // possible equivalence. For example, with a best total of 10 and pending changes 1, removes
      // 0 and adds 2, the best case is 7 equivalences.
      return !isBetter(pBest.getTotalScore() - vTotalPending, pPending.getRemovesScore(), pPending.getChangesScore(), pPending.getAddsScore(), pBest);
    }
  }

  /**
   * Orders by these criteria in turn: more equivalences, then fewer removes, then fewer changes,
   * then fewer adds. Both sides must sum to the same total, which the assert checks.
   */
  protected boolean isBetter(int pEquivalences, int pRemoves, int pChanges, int pAdds, IDiffScore pOtherResult) {
    assert pEquivalences + pRemoves + pChanges + pAdds == pOtherResult.getTotalScore();
    if (pOtherResult.getEquivalencesScore() == pEquivalences) {
      if (pOtherResult.getRemovesScore() == pRemoves) {
        if (pOtherResult.getChangesScore() == pChanges) {
          // Moins d'adds est meilleur
          return pAdds < pOtherResult.getAddsScore();
        } else {
          // Moins de changes est meilleur
          return pChanges < pOtherResult.getChangesScore();
        }
      } else {
        // Moins de removes est meilleur
        return pRemoves < pOtherResult.getRemovesScore();
      }
    } else {
      // Le nombre d'équivalence est le critère principal : c'est lui qui défini le NB DE NOEUDS HOMONYMES
      // et plus on a de noeud homonymes c'est qu'on a réutilisé l'existant. Le contenu doit être disons "moins pire" (en changes)
      return pEquivalences > pOtherResult.getEquivalencesScore();
    }
  }
}
