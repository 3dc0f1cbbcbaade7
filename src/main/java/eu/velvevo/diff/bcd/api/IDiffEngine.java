package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.List;

/**
 * Moteur de diff entre un arbre de base et un arbre candidat.
 */
public interface IDiffEngine {

  public IDiffContext popContext();

  /**
   * Every context obtained from popContext is handed back here once the computation is done.
   */
  public void freeContext(IDiffContext pContext);

  /**
   * @return les différences pour passer de pBase à pCandidate, null si les deux noeuds ne sont pas comparables.
   */
  public List<IDifference> computeDifferences(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext pContext);
}
