package eu.velvevo.diff.merge.api;

import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Differences are measured against the base, so initBase must come before addCandidate. Both
 * return an IMerger, so calls can be chained. Valid indexes for getCandidate run from 0 to
 * countCandidates() - 1.
 */
public interface IMerger {

  /**
   * Définit la base sur laquelle toutes les traces de différences seront mesurées.
   */
  public IMerger initBase(IDiffBNode pBase);

  /**
   * Ajoute une candidature.
   * 
   * @param pCandidate Un item, version différente de la base.
   * @param pDifferences Les traces de différences de cette version.
   */
  public IMerger addCandidate(IDiffCNode pCandidate, List<IDifference> pDifferences);

  /**
   * Retourne le BNode associé à la version "base".
   */
  public IDiffBNode getBase();

  /**
   * Retourne le nombre de candidats déjà ajoutés.
   */
  public int countCandidates();

  /**
   * Retourne un CNode (version candidate ajoutée).
   */
  public IDiffCNode getCandidate(int pIndex);

  /**
   * Retourne le nombre d'actions de fusion du statut pStatus.
   */
  public int countActions(MergeActionStatus pStatus);

  /**
   * Retourne l'action de fusion d'index pIndex.
   */
  public IMergeAction getAction(int pIndex);

  /**
   * Exécute les opérations de fusion, telles que répertoriées dans {@link #getAction(int)}.
   */
  public void executeMerge(Document pResultDoc);

}
