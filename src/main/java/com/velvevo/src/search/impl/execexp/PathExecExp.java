/*
 * Selects the node at one path. The path function is evaluated and resolved to a uri through the
 * context. search looks that uri up under the source root and yields at most one row. match
 * returns a predicate that compares each row's uri with it.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.Path;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.Collections;
import java.util.Iterator;

/**
 * Le seul noeud désigné par un chemin (s'il existe).
 */
public class PathExecExp extends ExecutableExpBase {

  /**
   * The empty-string constant stays in place until init supplies the expression's path.
   */
  protected ISearchFunction fPath = ConstantFunc.EMPTYSTRING;

  public PathExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public PathExecExp init(Path pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fPath = pExp.getPath();
    return this;
  }

  protected String getUri(ISearchContext.ISearchContextInternal pContext) throws Exception {
    Object vPath = fPath.evaluate(pContext);
    // A null path value is resolved as the empty string.
    return pContext.resolvePath2Uri(vPath != null ? vPath.toString() : "");
  }

  @Override
  public boolean isSearchable() {
    return true;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception {
    final String vUri = getUri(pContext);
    final boolean vExpected = matchValue();
    return new ISearchPredicate() {
      @Override
      public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
        // A null uri matches no row, so when vExpected is false every row passes.
        return (vUri != null && vUri.equals(pEntry.getRowUri())) == vExpected;
      }

      @Override
      public int getCostHint() {
        return 1;
      }
    };
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception {
    String vUri = getUri(pContext);
    ISrcNode vRoot = pContext.getSrcFrom().getAspect(ISrcNode.TYPE);
    // A missing uri or a missing root node gives an empty result instead of an error.
    if (vUri == null || vRoot == null) return Collections.<ISearchResultRow.ISearchResultRowInternal>emptyIterator();
    ISrcNode vNode = vRoot.findNodeByUri(vUri);
    // Only a node with a positive content status counts. A node that is not found, or that has
    // status 0 or less, gives nothing.
    if (vNode == null || vNode.getContentStatus() <= 0) return Collections.<ISearchResultRow.ISearchResultRowInternal>emptyIterator();
    return Collections.<ISearchResultRow.ISearchResultRowInternal>singletonList(new ResultRowSrcNode(vNode, pContext)).iterator();
  }
}
