/*
 * Entry point of the diff. It keeps a default score comparator and schema, hands them to each new
 * context, and compares a base node with a candidate node through the analyzer of the base node.
 * Callers take a context from popContext, pass it to computeDifferences, and then hand it to
 * freeContext.
 */
package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffEngine;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDiffScoreComparator;
import eu.velvevo.diff.bcd.api.IDiffSimilResult;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

import java.util.ArrayList;
import java.util.List;

public class DiffEngine implements IDiffEngine {

  protected IDiffScoreComparator fScoreComparator = new DiffSimilComparator();
  /**
   * Stays null when the engine is built with false, until setAnalyzerFinder is called.
   */
  protected IDiffSchema fAnalyzerFinder = null;
  
  public DiffEngine() {
    this(true);
  }
  
  public DiffEngine(boolean pInitDefaultAnalyzer) {
    if(pInitDefaultAnalyzer) {
      fAnalyzerFinder = new DiffSchemaDefault().initDefault();
    }
  }
  
  public IDiffScoreComparator getScoreComparator() {
    return fScoreComparator;
  }
  
  public void setScoreComparator(IDiffScoreComparator pScoreComparator) {
    fScoreComparator = pScoreComparator;
  }
  
  public IDiffSchema getAnalyzerFinder() {
    return fAnalyzerFinder;
  }

  public void setAnalyzerFinder(IDiffSchema pAnalyzers) {
    fAnalyzerFinder = pAnalyzers;
  }
  
  @Override
  public IDiffContext popContext() {
    // Each call creates a new context that takes the current comparator and schema; later setter
    // calls on the engine do not change contexts already handed out.
    return new DiffContext(this, fScoreComparator, fAnalyzerFinder);
  }

  /**
   * Nothing needs releasing, since every context is newly created.
   */
  @Override
  public void freeContext(IDiffContext pContext) {
  }
  
  @Override
  public List<IDifference> computeDifferences(IDiffBNode pBase, IDiffCNode pCandidate, IDiffContext pContext) {
    // The context must implement the internal interface, as those from popContext do; otherwise
    // this cast throws ClassCastException.
    IDiffContext.IDiffContextInternal vContext = (IDiffContext.IDiffContextInternal)pContext;
    IDiffAnalyzer vAnalyzer = pBase.getAnalyzer(vContext);
    if(vAnalyzer.isSimilComputable(pBase, pCandidate, vContext)) {
      IDiffSimilResult vResult = vAnalyzer.computeSimilitude(pBase, pCandidate, vContext, null);
      List<IDifference> vDiffs = new ArrayList<>();
      vResult.buildDifferences(vDiffs, vContext);
      return vDiffs;
    } else {
      // Null, rather than an empty list, means the two nodes could not be compared at all.
      return null;
    }
    
  }

}
