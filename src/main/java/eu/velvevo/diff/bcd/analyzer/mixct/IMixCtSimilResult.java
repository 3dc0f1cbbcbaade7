package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

/**
 * Interface d'un résultat de similitude MixCt.
 *
 */
public interface IMixCtSimilResult extends IDiffSimilResult {
  // ====================================================================
  // Textes des contenu mixtes :

  /**
   * Indique que certains caractères du contenu de base et du contenu candidat sont identiques.
   *
   * @param pBNode L'élement de base
   * @param pBStart Position (0 based) du premier caractère dans le contenu de base
   * @param pCNode L'élement candidat
   * @param pCStart Position (0 based) du premier caractère dans le contenu candidat
   * @param pNb Nombre de caractères consécutifs
   */
  void onSimilText(IDiffBNode pBNode, int pBStart, IDiffCNode pCNode, int pCStart, int pNb);

  /**
   * Indique que certains caractères du contenu candidat sont nouveaux.
   *
   * @param pCNode L'élement candidat
   * @param pCStart Position (0 based) du premier caractère dans le contenu candidat
   * @param pNb Nombre de caractères consécutifs
   */
  void onAddCText(IDiffCNode pCNode, int pCStart, int pNb);

  /**
   * Indique que certains caractères du contenu de base ont été supprimés.
   *
   * @param pBNode L'élement de base
   * @param pBStart Position (0 based) du premier caractère supprimé dans le contenu de base
   * @param pNb Nombre de caractères consécutifs
   */
  void onRemoveBText(IDiffBNode pBNode, int pBStart, int pNb);
  // ====================================================================
  // Elements extras autre que des inlinesElt
  // (Commentaires, PIs, ...) :

  /**
   * Indique que le noeud extra de base possède un équivalent dans le contenu candidat (le commentaire n'a pas changé).
   * Ce noeud extra pourra ensuite être affiché si une hiéarchie d'inlineElts contient ce noeud.
   *
   * @param pBNode Le noeud extra de base
   * @param pCNode Le noeud extra candidat
   * @param pSimilResult Le résultat de similitude entre les deux éléments
   */
  void onSimilExtraNode(IDiffBNode pBNode, IDiffCNode pCNode, IDiffSimilResult pSimilResult);

  /**
   * Indique que le noeud extra candidat est considéré comme nouveau.
   * Ce noeud extra pourra ensuite être affiché si une hiéarchie d'inlineElts contient ce noeud.
   *
   * @param pCNode Le noeud extra candidat
   * @param pContext Le contexte courant de construction
   */
  void onAddCExtraNode(IDiffCNode pCNode, IDiffContext.IDiffContextInternal pContext);

  /**
   * Indique que le noeud extra de base a été supprimé du contenu candidat.
   * Ce noeud extra pourra ensuite être affiché si une hiéarchie d'inlineElts contient ce noeud.
   *
   * @param pBNode Le noeud extra de base
   * @param pContext Le contexte courant de construction
   */
  void onRemoveBExtraNode(IDiffBNode pBNode, IDiffContext.IDiffContextInternal pContext);
  // ====================================================================
  // Les inlineElts, groupés en bloc (avec leur subSimilResult)

  /**
   * Indique que certains inlineElts du contenu de base et du contenu candidat sont similaires.
   * Les éléments inline grouppabes consécutifs sont groupés dans un bloc ;
   * ainsi chiffon->1 + huile->3 + citron->2 devient inl1(chiffon + huile + citron) + inl2(->1 + ->3 + ->2)
   * <p>Pour chaque élément, <code>{@link IDiffContext#isInlineGroupable} == true</code>
   *
   * @param pBaseElt L'élément de base
   * @param pCndtElt L'élément candidat
   * @param pSubSimilResult Le résultat de similitude entre les contenu des deux éléments
   */
  void onStartSimilInlineElt(IDiffBNode pBaseElt, IDiffCNode pCndtElt, IDiffSimilResult pSubSimilResult);

  /**
   * Indique qu'un inline elt a été ajouté au contenu candidat.
   * Les éléments inline grouppabes consécutifs sont groupés dans un bloc ;
   * ainsi chiffon->1 + huile->3 + citron->2 devient inl1(chiffon + huile + citron) + inl2(->1 + ->3 + ->2)
   * <p>Pour chaque élément, <code>{@link IDiffContext#isInlineGroupable} == true</code>
   *
   * @param pCElt L'élément candidat ajouté
   * @param pContext Le contexte courant de construction
   */
  void onStartAddCInlineElt(IDiffCNode pCElt, IDiffContext.IDiffContextInternal pContext);

  /**
   * Indique qu'un inline elt a été supprimé du contenu
   * Les éléments inline grouppabes consécutifs sont groupés dans un bloc ;
   * ainsi chiffon->1 - huile->3 - citron->2 devient inl1(chiffon - huile - citron) - inl2(->1 - ->3 - ->2)
   * <p>Pour chaque élément, <code>{@link IDiffContext#isInlineGroupable} == true</code>
   *
   * @param pBElt L'élément de base supprimé
   * @param pContext Le contexte courant de construction
   */
  void onStartRemoveBInlineElt(IDiffBNode pBElt, IDiffContext.IDiffContextInternal pContext);

  /**
   * Indique que le contenu de l'inlineElt de base a été traité.
   * L'élément n'est pas encore loggé comme traité : ceci sera fait par l'engine juste après l'appel à cette opération.
   *
   * <p>Pour chaque élément, <code>{@link IDiffContext#isInlineGroupable} == false</code>
   *
   * @param pBElt L'élément de base traité
   * @param pContext Le contexte courant de construction
   */
  void onEndBInlineElt(IDiffBNode pBElt, IDiffContext.IDiffContextInternal pContext);

  /**
   * Indique que le contenu de l'inlineElt candidat a été traité.
   * L'élément n'est pas encore loggé comme traité : ceci sera fait par l'engine juste après l'appel à cette opération.
   * <p>Pour chaque élément, <code>{@link IDiffContext#isInlineGroupable} == false</code>
   *
   * @param pCElt L'élément candidat traité
   * @param pContext Le contexte courant de construction
   */
  void onEndCInlineElt(IDiffCNode pCElt, IDiffContext.IDiffContextInternal pContext);
  // ====================================================================
  // Divers

  /**
   * Quand un inlineElt de base ou candidat compose un bloc, cette operation permet de lier à un seul et de considérer
   * un seul {@link IDiffResultNode} par bloc. Typiquement, push le tableau de {@link IDiffResultNode} pour les
   * sous-éléments d'une hiérarchie d'inlineElts composant un bloc vers le startBloc de la hiérarchie.
   * <p>
   * Cette opération ne peut être appelé que dans le contexte de l'appel de {@link IDiffSimilResult#buildDifferences(java.util.List, eu.velvevo.diff.bcd.api.IDiffContext.IDiffContextInternal)}
   * d'un {@link IDiffCNode} ({@link MixCtAnalyzer} ou {@link ITxtCtAnalyzer}).
   *
   * @param pInlineElt L'élément de base (sur un des noeud du bloc d'inlineElt)
   * @return L'élément candidat, racine du bloc d'inlineElts.
   */
  IDiffCNode getBindingInlineCNode(IDiffBNode pInlineElt);

}
