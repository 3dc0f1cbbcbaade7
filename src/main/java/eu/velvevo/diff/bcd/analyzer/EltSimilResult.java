/*
 * Similarity result for an element pair. It keeps attribute-level outcomes next to the child
 * results held by SimilResultChildren, plus the candidate node when the element was renamed.
 * Analyzers add scores and attribute results while comparing. buildDifferences later emits
 * attribute differences first, then children, then the rename, and lets the schema adjust the
 * range it appended.
 */
package eu.velvevo.diff.bcd.analyzer;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.difference.RenameNode;
import eu.velvevo.diff.bcd.difference.UpdateAttr;
import eu.velvevo.diff.bcd.utils.DiffUtils;
import eu.velvevo.diff.bcd.utils.SimilResultChildren;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.List;

public class EltSimilResult extends SimilResultChildren {
  protected IDiffSchema fSchema;

  protected IDiffCNode fElementRenamed;

  /**
   * Holds a mix of IDifference entries for added or removed attributes and non-perfect
   * IDiffSimilResult entries; buildDifferncesFirsts tells them apart with instanceof.
   */
  protected Object[] fAttrResults;
  protected int fAttrResultsCount;

  public EltSimilResult(IDiffSchema pSchema, IDiffBNode pBNode, int pMaxChildren, int pMaxAttr) {
    super(pBNode, pMaxChildren);
    fSchema = pSchema;
    // Until the array exists, fAttrResultsCount holds a capacity hint; getAttrResults uses it for
    // the first allocation and then resets it to 0.
    fAttrResultsCount = pMaxAttr;
  }

  public void addEquivalencesScore(int pScore) {
    fEquivalences += pScore;
  }

  public void addChangesScore(int pScore) {
    fChanges += pScore;
  }

  public void addAddsScore(int pScore) {
    fAdds += pScore;
  }

  public void addRemovesScore(int pScore) {
    fRemoves += pScore;
  }

  public void addAttrAdded(IDiffCNode pAttr, int pScore) {
    getAttrResults(1)[fAttrResultsCount++] = new UpdateAttr(fBNode, pAttr);
    fAdds += pScore;
  }

  public void addAttrRemoved(IDiffBNode pAttr, int pScore) {
    getAttrResults(1)[fAttrResultsCount++] = new UpdateAttr(fBNode, pAttr, null);
    fRemoves += pScore;
  }

  public boolean addAttrResult(IDiffSimilResult pResult) {
    if (pResult == IDiffSimilResult.ABORTED)
      return false;
    // A perfect match yields no difference, so it is not stored, but its scores are still added.
    if (!DiffUtils.isPerfectMatch(pResult)) {
      getAttrResults(1)[fAttrResultsCount++] = pResult;
    }
    addScores(pResult);
    return true;
  }

  public boolean isElementRenamed() {
    return fElementRenamed != null;
  }

  public void setElementRenamed(IDiffCNode pCNode) {
    fElementRenamed = pCNode;
  }

  @Override
  public SimilResultChildren copyFrom(SimilResultChildren pOther) {
    super.copyFrom(pOther);
    if (pOther instanceof EltSimilResult) {
      EltSimilResult vOther = (EltSimilResult) pOther;
      fElementRenamed = vOther.fElementRenamed;
      // The count is reset before copying so that getAttrResults sizes or grows the array for
      // exactly the other result's entries. If the other result has none, this one ends with no
      // attribute entries but keeps its array.
      fAttrResultsCount = 0;
      if (vOther.fAttrResults != null && vOther.fAttrResultsCount > 0) {
        System.arraycopy(vOther.fAttrResults, 0, getAttrResults(vOther.fAttrResultsCount), 0, vOther.fAttrResultsCount);
        fAttrResultsCount = vOther.fAttrResultsCount;
      }
    }
    return this;
  }

  @Override
  public void buildDifferences(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    int vStart = pDifferencesToAppend.size();
    buildDifferncesFirsts(pDifferencesToAppend, pContext);
    buildDifferncesLasts(pDifferencesToAppend, pContext);
    // The schema sees only the differences appended by this call, from vStart to the new size, and
    // is skipped when nothing was added.
    if (fSchema != null && vStart < pDifferencesToAppend.size())
      fSchema.adjustDiffOnChildren(fBNode, pDifferencesToAppend, vStart, pDifferencesToAppend.size(), pContext);
  }

  protected void buildDifferncesFirsts(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    if (fAttrResults != null) {
      for (int i = 0; i < fAttrResultsCount; i++) {
        Object vRes = fAttrResults[i];
        if (vRes instanceof IDiffSimilResult)
          ((IDiffSimilResult) vRes).buildDifferences(pDifferencesToAppend, pContext);
        else
          pDifferencesToAppend.add((IDifference) vRes);
      }
    }
    super.buildDifferences(pDifferencesToAppend, pContext);
  }

  protected void buildDifferncesLasts(List<IDifference> pDifferencesToAppend, IDiffContext.IDiffContextInternal pContext) {
    if (fElementRenamed != null) {
      // Added after attributes and children, so the rename comes last for this element.
      pDifferencesToAppend.add(new RenameNode(fBNode, fElementRenamed));
    }
  }

  protected Object[] getAttrResults(int pEnsureFreeSpace) {
    if (fAttrResults == null) {
      // Example: a hint of 5 with one slot needed allocates 5 entries.
      fAttrResults = new Object[Math.max(fAttrResultsCount, pEnsureFreeSpace)];
      fAttrResultsCount = 0;
      return fAttrResults;
    } else if (fAttrResultsCount + pEnsureFreeSpace >= fAttrResults.length) {
      Object[] vNew = new Object[fAttrResultsCount + pEnsureFreeSpace + 12];
      System.arraycopy(fAttrResults, 0, vNew, 0, fAttrResultsCount);
      fAttrResults = vNew;
    }
    return fAttrResults;
  }

}
