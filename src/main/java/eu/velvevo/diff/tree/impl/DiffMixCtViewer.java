/*
 * Builds a text view of a diff tree by walking it in node order with the filter and joining the
 * values of the nodes it reaches. The string is built on first request and kept. Scanners start at
 * the root and are never given the filter.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.diff.tree.api.IDiffMixCtViewer;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffNodeFilter;
import eu.velvevo.diff.tree.api.IDiffScanner;

public class DiffMixCtViewer<N extends IDiffNode> implements IDiffMixCtViewer<N> {

  protected N               fRoot;
  protected IDiffNodeFilter fFilter;
  protected String          fStringView;

  public DiffMixCtViewer(N pRoot, IDiffNodeFilter pFilter) {
    fRoot = pRoot;
    fFilter = pFilter;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public DiffMixCtViewer buildString() {
    DiffNodeTreeWalker vWalker = new DiffNodeTreeWalker<>(fRoot, fFilter);
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    // The loop stops when nextNode returns null, which ends the walk.
    IDiffNode vNode = vWalker.nextNode();
    while (vNode != null) {
      vSb.append(vNode.getValue());
      vNode = vWalker.nextNode();
    }
    fStringView = PoolBuffers.getStringAndFreeStringBuilder(vSb);
    return this;
  }

  @Override
  public N getRoot() {
    return fRoot;
  }

  @Override
  public IDiffNodeFilter getFilter() {
    return fFilter;
  }

  @Override
  public String getStringView() {
    // A null view means buildString has not run yet; calling it here fills fStringView once.
    if(fStringView == null) {
      buildString();
    }
    return fStringView;
  }

  @Override
  public IDiffScanner<N> createScanner() {
    // Only the root is passed, so the scanner runs over the unfiltered tree.
    return new DiffScanner<N>().setRootNode(fRoot);
  }

}
