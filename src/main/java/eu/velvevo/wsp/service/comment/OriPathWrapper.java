package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class can be seen as a wrapping class for the OriPath class. It gives the methods necessary to serve as an optimum interface for the
 * OriPath.
 * 
 *
 */
public class OriPathWrapper {
  /** The oripath considered in this Wrapper.
   */
  protected OriPath fOripath;

  /** The node represented in the DOM document by the OriPath attribute.
   */
  protected Node fThisNode;

  /** The document stored in memory to calculate the different operations on the nodes. It isn't the originale document. The in-memory
   * modifications won't be kept.
   */
  protected Document fThisDoc;

  /** Constructor for the OriPathWrapper object. It needs a OriPath and an IHWorkspace object, to navigate from the root of the ref uri to the
   * nodeRef.
   * 
   * @param pOriPath
   *          The OriPath to access.
   * @param pWorkspace
   *          The workspace containing the document.
   * @throws Exception
   * If the IHWorkspace object is null.
   */
  public OriPathWrapper (OriPath pOriPath, IHWorkspace pWorkspace) throws Exception {
    fOripath = pOriPath;
    if (pWorkspace == null) throw new Exception("Unable to get Document : workspace unlocatable");
    // An empty URI yields the workspace root, from which the ref URI of the oripath is resolved.
    ISrcNode vRootWsp = pWorkspace.findNodeByUri("");
    // Not the cached DOM of getDom (a read-only Xalan tree, without getChildNodes or cloneNode): the comments are looked up
    // with getChildNodes and inserted.
    Document vDoc = SrcFeatureCachedObjects.parseDom(SrcFeatureIds.findNodeByRefUri(vRootWsp,fOripath.getRefUri()));
    // The clone keeps in-place edits off the cached DOM returned by getDom, so every change made
    // through this wrapper stays local to fThisDoc.
    fThisDoc = (Document)vDoc.cloneNode(true);
  }



  /** Get the comment and update its content, then return it.
   * 
   * @param pNewContent
   *          The new comment content.
   * @return The updated comment node.
   * @throws Exception
   *           If the node is not an existing comment node in the XML document.
   * 
   */
  public Node updateComment (String pNewContent) throws Exception {
    // The replacement is inserted before the old node and the old one removed, so the new comment
    // takes the same index and the relative path stays valid without rebuilding it.
    Comment pNewNode = fThisDoc.createComment(pNewContent);
    // getComment resolves fThisNode from the path when it is still null and fails unless it is a
    // comment node, so the insert and remove below act on a checked comment.
    getComment().getParentNode().insertBefore(pNewNode , fThisNode);
    getComment().getParentNode().removeChild(fThisNode);
    fThisNode = pNewNode;
    return fThisNode;
  }

  /** Insert a Comment with the content specified at the oripath location.
   * 
   * @param pCommentContent
   *          The comment content.
   * @return the inserted Comment node.
   * @throws Exception
   * If the insertion can't be done.
   */
  public Node insertComment (String pCommentContent) throws Exception {
    if (this.fThisNode == null) {
      this.trackNode(false);
    }
    Comment pNewNode = fThisDoc.createComment(pCommentContent);
    // When the target starts with a text node and has more children, the comment goes right after
    // that leading text, at index 1, instead of at the end.
    if (fThisNode.getChildNodes().getLength() > 1 && fThisNode.getFirstChild().getNodeType() == Node.TEXT_NODE) {
      fThisNode.insertBefore(pNewNode, fThisNode.getChildNodes().item(1));
    }
    else {
      fThisNode.appendChild(pNewNode);
    }
    // The wrapper now points at the new comment, so the stored path is recomputed from its real
    // position in the document.
    this.fThisNode = pNewNode;
    this.fOripath.setRelativePath(rebuildRelativePath());
    return this.fThisNode;
  }

  /** Remove the Node from the document and detach it. After this call, if you want to use the root object, you must calculate it again by
   * executing the getNode() funciton.
   * @return The removed node.
   * @throws Exception
   * If the node can't be removed (has no parent in the original document, for example).
   */
  public Node removeNode () throws Exception {
    // Absolute tracking may settle on a fallback node instead of the exact path target, so the
    // node removed can differ from the one the oripath names.
    if (this.fThisNode == null) {
      this.trackNode(true);
    }
    // A node with no parent, such as the document itself, makes getParentNode return null and this
    // line throws.
    this.fThisNode.getParentNode().removeChild(this.fThisNode);
    Node vTempNode = fThisNode;
    // Clearing fThisNode forces the next call to resolve the path again instead of reusing a
    // detached node.
    fThisNode = null;
    return vTempNode;
  }





  /** Tracks and outputs a Comment Node specified by the OriPath which created the object.
   * 
   * @return The comment node.
   * @throws Exception
   * If no comment node is found at the oripath location.
   */
  public Comment getComment () throws Exception {
    if (this.fThisNode == null) {
      Node vTargetNode = this.fThisDoc; // Start from the document root.
      // Each path entry is a child index at the next depth; a missing child or an index past the
      // end makes the lookup fail.
      for (int i = 0; i < fOripath.getRelativePath().length; i++) {			
        if (!vTargetNode.hasChildNodes())												throw new Exception("Unable to find a comment node with this oripath : " + this);
        if (vTargetNode.getChildNodes().getLength() <= fOripath.getRelativePath()[i])				throw new Exception("Unable to find a comment node with this oripath : " + this);
        vTargetNode = vTargetNode.getChildNodes().item(fOripath.getRelativePath()[i]);
      }
      this.fThisNode = vTargetNode;
    }
    // The cached node is checked on every call, so a node resolved earlier by trackNode still
    // fails here unless it is a comment.
    if (this.fThisNode.getNodeType() == Node.COMMENT_NODE)            return (Comment)fThisNode;
    throw new Exception("Unable to find a comment node with this oripath : " + this); 
  }

  /** Returns the current document.
   * 
   * @return The current document.
   * @throws Exception
   * If the document can't be loaded.
   */
  public Document getDocument() throws Exception {
    return this.fThisDoc;
  }

  /** Get the last child of the list that isn't a text node.
   * 
   * @param pChildNodes
   *          The list of child nodes to parse.
   * @return The last non-text node from the node list or the parent node if no non-text child node is found.
   */
  protected Node lastNonTextChild (NodeList pChildNodes) {
    return this.lastNonTextChild(pChildNodes, (pChildNodes.getLength() - 1));
  }

  /** Searches fThisNode below pCurrentNode and returns the list of child indexes leading to it, or null if it isn't found. */
  protected List<Integer> recursiveNodeSearch (List<Integer> pCurrentList, int pNodeIndex, Node pCurrentNode) {
    // equals on DOM nodes is reference identity here, so only the exact tracked instance matches.
    if (pCurrentNode.equals(this.fThisNode)) {
      pCurrentList = new ArrayList<Integer>();
      // The index of the matched node is pushed here, and every enclosing call prepends its own
      // index on the way back up, giving a root-to-node path.
      pCurrentList.add(0, pNodeIndex);
      return pCurrentList;
    }
    for (int i=0;i<pCurrentNode.getChildNodes().getLength();i++) {
      pCurrentList = recursiveNodeSearch(pCurrentList, i, pCurrentNode.getChildNodes().item(i));
      if (pCurrentList != null) {
        pCurrentList.add(0, pNodeIndex);
        return pCurrentList;
      }
    }
    return null;
  }

  /**
   * Without absoluteResearch, an unresolvable path leaves fThisNode null; with it, the nearest
   * preceding non-text node is chosen and the stored path is rewritten to match.
   */
  protected Node trackNode(boolean absoluteResearch) throws Exception {
    if (this.fThisNode == null) {
      Node vTargetNode = fThisDoc; // Start from the document root.
      for (int i = 0; i < fOripath.getRelativePath().length; i++) {			// Browse all the indexes.
        if (vTargetNode.hasChildNodes()) {										// If this file node has children,
          if (vTargetNode.getChildNodes().getLength() > fOripath.getRelativePath()[i]) {							// If this node exists,
            vTargetNode = vTargetNode.getChildNodes().item(fOripath.getRelativePath()[i]);						// We set the working node as this node.
            if (i == fOripath.getRelativePath().length - 1) {										// If this is the last index, set it as the destination
              this.fThisNode = vTargetNode;
            }
          } else {
            if (absoluteResearch) {
              // and if we look for a big research,
              this.fThisNode = this.lastNonTextChild(vTargetNode.getChildNodes());			// Set the last non-text node as the destination node and exit the loop
              this.fOripath.setRelativePath(rebuildRelativePath());
            } 
            break;
          }
        } else if (absoluteResearch) {
          // No child at this level: fall back to the closest previous non-text node
          if (i == 0) this.fThisNode = fThisDoc.getFirstChild();
          else this.fThisNode = this.lastNonTextChild(vTargetNode.getParentNode().getChildNodes(),fOripath.getRelativePath()[i-1]);
          this.fOripath.setRelativePath(rebuildRelativePath());
          break;
        }
      }  
    }
    return this.fThisNode;
  }



  /** Get the last child of the list that isn't a text node.
   * 
   * @param pChildNodes
   *          The list of child nodes to parse.
   * @param pIndexToBegin
   *          The index to begin search in the list.
   * @return The last non-text node from the node list with an index lower or equals to pIndexToBegin or the parent node if no non-text child node is found.
   */
  protected Node lastNonTextChild (NodeList pChildNodes, int pIndexToBegin) {
    // An index past the end is clamped to the last element, so a stale path still lands on an
    // existing child.
    if (pIndexToBegin >= pChildNodes.getLength()) pIndexToBegin = pChildNodes.getLength() - 1;
    for (int i=pIndexToBegin;i>=0;i--) {
      if (pChildNodes.item(i).getNodeType() != Node.TEXT_NODE) return pChildNodes.item(i);
    }
    // If every child is text, the parent is returned; an empty list would make item(0) null and
    // this call throw.
    return pChildNodes.item(0).getParentNode();
  }

  /** Computes the index path of fThisNode from the document. */
  protected int[] rebuildRelativePath () {
    // The search starts at the document itself, whose own index is dropped, so the first path entry
    // is the index of a document child; if fThisNode is not found the list is null and remove throws.
    List<Integer> vRelativePath = this.recursiveNodeSearch(null, 0, fThisDoc);
    vRelativePath.remove(0);
    int[] vNewRelativePath = new int[vRelativePath.size()];
    for (int i=0;i<vRelativePath.size();i++) {
      vNewRelativePath[i] = vRelativePath.get(i);
    }
    return vNewRelativePath;
  }

  /** Tracks and outputs a Node specified by the OriPath which created the object.
   * 
   * @return The node or NULL if this Node wasn't found in the DOM.
   * @throws Exception
   * If the XML document can't be accessed.
   */
  public Node getNode () throws Exception {
    return this.trackNode(true);
  }
}
