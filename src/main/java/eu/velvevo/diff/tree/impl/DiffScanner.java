/*
 * Walks a tree of diff nodes depth-first as a sequence of marks. Each node gives a start mark,
 * then either one character mark per character of its text value (type 3) or the marks of its
 * children in order, then an end mark. All state lives in the root, the current node, the current
 * mark and the character offset inside a text node. setRootNode must be called before nextMark.
 * cloneScanner copies that state, so the copy can advance without moving this scanner.
 */
package eu.velvevo.diff.tree.impl;

import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.api.IDiffScanner;

public class DiffScanner <N extends IDiffNode> implements IDiffScanner <N> {
  
  protected N fRoot;
  protected N fCurrentNode;
  protected MarkType fMark;
  protected int fCharOffset;
  
  @Override
  public IDiffScanner<N> setRootNode(N pNode) {
    fRoot = pNode;
    fCurrentNode = pNode;
    fMark = MarkType.root;
    return this;
  }

  @Override
  public N getRootNode() {
    return fRoot;
  }

  @Override
  public MarkType getCurrentMark() {
    return fMark;
  }

  @Override
  public N getCurrentMarkNode() {
    return fCurrentNode;
  }

  @Override
  public int getCurrentMarkCharOffset() {
    return fCharOffset;
  }
  
  @Override
  public char getCurrentMarkChar() {
    // Node type 3 is a character (text) node.
    if(fCurrentNode.getType() != 3) return 0;
    // Reads the character at the current offset within the current node's text value.
    return fCurrentNode.getValue().charAt(fCharOffset);
  }

  @Override
  public MarkType nextMark() {
    switch (fMark) {
    case character:
      fCharOffset++;
      // Example with value "ab": the first character mark is at offset 0, the next call moves to
      // 1, and the call after that makes the offset 2, which equals the length, so the mark
      // becomes endNode.
      if(fCharOffset < fCurrentNode.getValue().length()) return fMark;
      fMark = MarkType.endNode;
      return fMark;
    case root :
    case startNode:
      // An empty text node or an element with no children falls through to the code below, so its
      // start mark is followed directly by its end mark.
      if(fCurrentNode.getType() == 3) {
        if(fCurrentNode.getValue().length() > 0) {
          fMark = MarkType.character;
          return fMark;
        }
      } else if(fCurrentNode.getChildren() != null && fCurrentNode.getChildren().length > 0) {
        fMark = MarkType.startNode;
        fCurrentNode = (N)fCurrentNode.getChildren()[0];
        return fMark;
      }
      // On the root with nothing to descend into, the mark stays root, so an empty tree yields no
      // marks.
      if(fMark == MarkType.root) return fMark;
      fMark = MarkType.endNode;
      return fMark;
    case endNode:
      // The offset is reset here so that the next text node starts at its first character.
      fCharOffset = 0;
      IDiffNode vNext = fCurrentNode.getNextSibling();
      if(vNext != null) {
        fCurrentNode = (N)vNext;
        fMark = MarkType.startNode;
        return fMark;
      }
      vNext = fCurrentNode.getParent();
      // Climbing back to the root restores the root mark instead of an end mark, which tells the
      // caller the walk is over. Otherwise the parent becomes current and stays at endNode, so the
      // next call moves on to the parent's sibling.
      if(vNext == fRoot) {
        fCurrentNode = (N)vNext;
        fMark = MarkType.root;
        return fMark;
      }
      fCurrentNode = (N)vNext;
      return fMark;
    }
    return fMark;
  }

  @Override
  public MarkType goToEndNode() {
    // Skips the rest of the current node (its remaining characters or children) by jumping to its
    // end mark; the root mark never moves.
    if(fMark == MarkType.root) return fMark;
    fMark = MarkType.endNode;
    return fMark;
  }

  @Override
  public IDiffScanner<N> cloneScanner() {
    DiffScanner<N> vClone = new DiffScanner<N>();
    vClone.fRoot = fRoot;
    vClone.fCurrentNode = fCurrentNode;
    vClone.fMark = fMark;
    vClone.fCharOffset = fCharOffset;
    return vClone;
    
  }

}
