/*
 * Aggregates the results for a B node's children: each accepted child result is stored in a
 * growable array and its counters are added into this result. The scores stay equal to the sum
 * over the stored children as long as only these methods change them. buildDifferences replays the
 * children in insertion order, and resetSimilResult or copyFrom let one instance be reused.
 */
package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.tree.api.IDiffBNode;

import java.util.List;

public class SimilResultChildren extends SimilResultAbstract {

  /** Noeud B initial */
  protected IDiffBNode fBNode;
  
  protected IDiffSimilResult[] fChildrenResults;
  
  /** Nombre d'éléments stockés dans le tableau Children. */
  protected int fChildrenCount;

  /**
   * A non-positive pMaxResults leaves the array null; it is then allocated lazily, with at least
   * 12 slots, on the first add.
   */
  public SimilResultChildren(IDiffBNode pParentBNode, int pMaxResults) {
    if(pMaxResults > 0) {
      fChildrenResults = new IDiffSimilResult[pMaxResults];
    }
    fBNode = pParentBNode;
  }
  
  // =========================================================================================
  //                            Accès aux childrenResults
  // =========================================================================================
  
  public IDiffBNode getBNode() { return fBNode; }
  
  public int getChildrenCount() { 
    return fChildrenCount; 
  }
  
  /**
   * Reads the array directly, so pIdx must be below getChildrenCount().
   */
  public IDiffSimilResult getChildResult(int pIdx) { 
    return fChildrenResults[pIdx];
  }
  
  public boolean addChildResult(IDiffSimilResult pChildResult) {
    // An aborted child is rejected before storing, so the count and scores stay unchanged.
    if(pChildResult == IDiffSimilResult.ABORTED) return false;
    getChildrenResults(1)[fChildrenCount++] = pChildResult;
    addScores(pChildResult);
    return true;
  }
  
  public void addChildrenFrom(SimilResultChildren pOther) {
    if(pOther.fChildrenCount > 0) {
      // pOther's entries are appended after ours, and the loop below adds their scores.
      System.arraycopy(pOther.fChildrenResults, 0, getChildrenResults(pOther.fChildrenCount), fChildrenCount, pOther.fChildrenCount);
      fChildrenCount += pOther.fChildrenCount;
    }
    int s = pOther.fChildrenCount;
    for(int i=0; i<s; i++) {
      addScores(pOther.fChildrenResults[i]);
    }
  }
  
  /**
   * The array is kept for reuse; old entries remain in it but are ignored because the count is
   * zero.
   */
  public SimilResultChildren resetSimilResult() {
    setNewScores(0,0,0,0);  
    fChildrenCount = 0;
    return this;
  }
  
  public SimilResultChildren copyFrom(SimilResultChildren pOther) {
    setNewScores(pOther);  
    int vCount = pOther.fChildrenCount;
    IDiffSimilResult[] vSrc = pOther.fChildrenResults;
    // The count is cleared first so that only vCount slots are required and a regrowth copies no
    // stale entries.
    fChildrenCount = 0;
    if(vCount > 0) {
      // Allocates or grows the array when needed so that it holds at least pOther's count.
      System.arraycopy(vSrc, 0, getChildrenResults(vCount), 0, vCount);
    }
    fChildrenCount = vCount;
    return this;
  }
  
  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    for(int i=0; i<fChildrenCount; i++) {
      fChildrenResults[i].buildDifferences(pDifferencesToAppend, pContext);
    }
  }
  
  // =========================================================================================
  //                              Gestion du tableau Children results
  // =========================================================================================
  
  /** Si nécessaire, agrandit le tableau fChildrenResults pour qu'il ait une taille minimum de pEnsureFreeSpace+fChildrenCount. */
  protected Object[] getChildrenResults(int pEnsureFreeSpace) {
    if(fChildrenResults == null) {
      fChildrenResults = new IDiffSimilResult[Math.max(12, pEnsureFreeSpace)];
      return fChildrenResults;
    }
    // Growth triggers when count plus the request reaches the length. With a length of 12, a count
    // of 11 and a request of 1, 12 >= 12, so a new array of 24 slots is created.
    if(fChildrenCount + pEnsureFreeSpace >= fChildrenResults.length) {
      IDiffSimilResult[] vNew = new IDiffSimilResult[fChildrenCount + pEnsureFreeSpace + 12];
      System.arraycopy(fChildrenResults, 0, vNew, 0, fChildrenCount);
      fChildrenResults = vNew;
    }
    return fChildrenResults;
  }
  
}
