/*
 * Accepts a node only when it is an element that at least one matcher in fMatchers matches, and
 * rejects every other node, including every non-element node. The matcher list starts empty, so
 * every node is rejected until matchers are added to fMatchers.
 */
package eu.velvevo.diff.bcd.analyzer.mixct;

import eu.velvevo.diff.bcd.engine.DiffSchema;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Filtre les extras nodes autre que les inline elts pendnant la construction d'un result node.
 */
class ExtraNodeShownFilter implements IDiffNodeFilter {

  protected List<DiffSchema.IAnalyzerMatcher> fMatchers;

  final MixCtAnalyzer fAnalyzer;

  ExtraNodeShownFilter(MixCtAnalyzer pAnalyzer) {
    fAnalyzer = pAnalyzer;
    fMatchers = new ArrayList<>();
  }

  @Override
  public EFilterResult acceptNode(IDiffNode pNode) {
    switch (pNode.getType()) {
      case Node.ELEMENT_NODE:
        // The loop stops at the first matcher that matches. The order of fMatchers changes how
        // soon it stops, but not whether the node is accepted.
        for (DiffSchema.IAnalyzerMatcher vMatcher : fMatchers) {
          if (vMatcher.isMatch(pNode)) {
            return EFilterResult.accept;
          }
        }
        break;
      default:
        break;
    }
    return EFilterResult.reject;
  }

}
