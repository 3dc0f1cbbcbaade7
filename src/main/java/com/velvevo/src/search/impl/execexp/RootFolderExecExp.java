/*
 * Selects the nodes under a start folder. The start path function is evaluated and resolved to a
 * uri, and an empty result means the root. match tests each row's uri against that start uri.
 * search finds the start node and hands it to TreeIterator. TreeIterator walks the tree with a
 * stack of child iterators and yields a ResultRowSrcNode for each node with a positive content
 * status.
 */
package com.velvevo.src.search.impl.execexp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.All;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpStartPathBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Tous les noeuds situés sous un dossier de départ (par défaut la racine de la source), le dossier lui-même
 * exclu. En recherche, l'arborescence est parcourue en profondeur, enfants triés par nom ; les dossiers qui
 * répondent Boolean.TRUE à {@link SrcFeatureSearch#SKIP_SCANNING_FOLDER_ASPECTTYPE} ne sont pas parcourus.
 */
public class RootFolderExecExp extends ExecutableExpBase {

  /**
   * An empty string stands for the root of the source.
   */
  protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;

  public RootFolderExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public RootFolderExecExp init(ExpStartPathBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fStartPath = pExp.getPath();
    return this;
  }

  /** Toute la source. */
  public RootFolderExecExp init(All pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fStartPath = ConstantFunc.EMPTYSTRING;
    return this;
  }

  protected String getStartUri(ISearchContext.ISearchContextInternal pContext) throws Exception {
    Object vPath = fStartPath.evaluate(pContext);
    String vPathStr = vPath != null ? vPath.toString() : "";
    // An empty path returns "" at once, without calling resolvePath2Uri.
    if (vPathStr.length() == 0) return "";
    return pContext.resolvePath2Uri(vPathStr);
  }

  @Override
  public boolean isSearchable() {
    return true;
  }

  @Override
  public ISearchPredicate match(final ISearchContext.ISearchContextInternal pContext) throws Exception {
    final String vStartUri = getStartUri(pContext);
    final boolean vExpected = matchValue();
    return new ISearchPredicate() {
      @Override
      public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
        String vUri = pEntry.getRowUri();
        // With an empty start uri, any non-empty uri is inside. A row whose uri is null or empty
        // is never inside.
        boolean vIn = vUri != null && (vStartUri.length() == 0 ? vUri.length() > 0 : SrcFeatureUris.isAncestor(vStartUri, vUri));
        return vIn == vExpected;
      }

      @Override
      public int getCostHint() {
        return 1;
      }
    };
  }

  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(final ISearchContext.ISearchContextInternal pContext) throws Exception {
    ISrcServer vServer = pContext.getSrcFrom();
    ISrcNode vRoot = vServer.getAspect(ISrcNode.TYPE);
    if (vRoot == null) return Collections.<ISearchResultRow.ISearchResultRowInternal>emptyIterator();
    String vStartUri = getStartUri(pContext);
    // When the start uri equals the root's own uri, the root is used directly instead of being
    // looked up.
    ISrcNode vStart = vStartUri.equals(vRoot.getSrcUri()) ? vRoot : vRoot.findNodeByUri(vStartUri);
    if (vStart == null) return Collections.<ISearchResultRow.ISearchResultRowInternal>emptyIterator();
    return new TreeIterator(vStart, pContext);
  }

  /**
   * Parcours en profondeur des descendants d'un noeud.
   */
  protected static class TreeIterator implements Iterator<ISearchResultRow.ISearchResultRowInternal> {

    protected final ISearchContext.ISearchContextInternal fContext;

    /**
     * Holds one iterator of sorted children for each folder being walked. The top entry belongs to
     * the deepest folder.
     */
    protected final Deque<Iterator<ISrcNode>> fStack = new ArrayDeque<Iterator<ISrcNode>>();

    /**
     * Node already found by hasNext but not yet returned by next.
     */
    protected ISrcNode fNext = null;

    public TreeIterator(ISrcNode pStart, ISearchContext.ISearchContextInternal pContext) {
      fContext = pContext;
      // Only the children are pushed, so the start node itself never becomes a row.
      pushChildren(pStart);
    }

    protected void pushChildren(ISrcNode pNode) {
      // Children are listed only for content status 2. Nodes with any other status are treated as
      // leaves.
      if (pNode.getContentStatus() != 2) return;
      // A folder answering Boolean.TRUE is still returned as a row, because hasNext sets fNext
      // before calling here, but its children are not walked.
      if (pNode.getAspect(SrcFeatureSearch.SKIP_SCANNING_FOLDER_ASPECTTYPE) == Boolean.TRUE) return;
      List<ISrcNode> vChildren = pNode.listChildrenNodes(null);
      if (vChildren == null || vChildren.isEmpty()) return;
      ISrcNode[] vSorted = vChildren.toArray(new ISrcNode[vChildren.size()]);
      // String.compareTo orders names by UTF-16 values and is case-sensitive, so "B" sorts before
      // "a".
      java.util.Arrays.sort(vSorted, (pN1, pN2) -> pN1.getSrcName().compareTo(pN2.getSrcName()));
      fStack.push(java.util.Arrays.asList(vSorted).iterator());
    }

    @Override
    public boolean hasNext() {
      // Loops until a node is found or the stack is empty. A stored fNext makes repeated calls to
      // hasNext return without advancing.
      while (fNext == null && !fStack.isEmpty()) {
        Iterator<ISrcNode> vTop = fStack.peek();
        if (!vTop.hasNext()) {
          fStack.pop();
          continue;
        }
        ISrcNode vNode = vTop.next();
        // A node with status 0 or less is skipped together with its whole subtree, since its
        // children are never pushed.
        if (vNode.getContentStatus() <= 0) continue;
        fNext = vNode;
        // The children are pushed after fNext is set, so a folder comes before its descendants.
        // For example, folder a with children x and y, then sibling b, gives a, a/x, a/y, b.
        pushChildren(vNode);
      }
      return fNext != null;
    }

    @Override
    public ISearchResultRow.ISearchResultRowInternal next() {
      // hasNext fills fNext when it is empty. Clearing fNext afterwards makes the next call move
      // on to another node.
      if (!hasNext()) throw new NoSuchElementException();
      ISrcNode vNode = fNext;
      fNext = null;
      return new ResultRowSrcNode(vNode, fContext);
    }
  }
}
