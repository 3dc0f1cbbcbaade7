/*
 * Per-node callback for a tree walk, whose Result says whether to continue, skip the node's
 * children or stop.
 */
package eu.velvevo.orient.tree.impl;

public interface IRSTreeNodeVisitor {
  public static enum Result {
    gotoNext, skipChildren(gotoNext), stopVisiting;
    protected Result fReturnResult;

    private Result() {
      fReturnResult = this;
    }

    /**
     * skipChildren's returnResult gives gotoNext, while the other constants give themselves.
     */
    private Result(Result pReturn) {
      fReturnResult = pReturn;
    }

    public Result returnResult() {
      return fReturnResult;
    }
  }

  public <K, V> IRSTreeNodeVisitor.Result visitNode(RSTreeNode<K, V> pNode);
}
