package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.List;

/**
 * Associe les noeuds à leurs analyseurs et ajuste les différences calculées sur les enfants d'un noeud.
 */
public interface IDiffSchema {

  /**
   * @param pScope Le noeud dont le schéma est interrogé (ancêtre de pNode), null pour le schéma racine.
   * @return L'analyseur, null si ce schéma n'en définit pas pour ce noeud.
   */
  public IDiffAnalyzer getAnalyzerFor(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext, IDiffNode pScope);

  /**
   * Ajuste les différences pDiff[pFrom..pTo[ issues des enfants de pParent.
   */
  public void adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext);
}
