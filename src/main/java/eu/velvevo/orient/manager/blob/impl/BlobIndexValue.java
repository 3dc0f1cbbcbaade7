/*
 * Holds a chain of blob file paths, each with its own reference counter, as a singly linked list
 * whose head is the index value itself. The reader constructor and writeToStream share one layout:
 * head path, head counter, the number of following entries, then a path and a counter for each
 * entry. searchPath, countPaths and removePath walk the chain recursively through fNext.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public class BlobIndexValue {
  protected String fPath;

  protected int fRefCounter;

  protected BlobIndexValue fNext;

  public BlobIndexValue(String pPath, int pCounter, BlobIndexValue pNext) {
    fPath = pPath;
    fRefCounter = pCounter;
    fNext = pNext;
  }

  public BlobIndexValue(StructReader pReader) {
    fPath = pReader.getAsString();
    fRefCounter = pReader.getAsIntDynLength();

    // Following paths are serialized as a count then (path, counter) pairs
    int vNexts = pReader.getAsIntDynLength();
    BlobIndexValue vPrevious = this;
    for (int i = 0; i < vNexts; i++) {
      vPrevious.fNext = new BlobIndexValue(pReader.getAsString(), pReader.getAsIntDynLength(), null);
      vPrevious = vPrevious.fNext;
    }
  }

  public String getPath() {
    return fPath;
  }

  public int getRefCounter() {
    return fRefCounter;
  }

  public int incrementRef() {
    return ++fRefCounter;
  }

  public int decrementRef() {
    return --fRefCounter;
  }

  public int addToRefCounter(int pOffset) {
    return fRefCounter += pOffset;
  }

  public BlobIndexValue getNext() {
    return fNext;
  }

  public void setNext(BlobIndexValue pNext) {
    fNext = pNext;
  }

  /**
   * Returns the first entry whose path equals pPath, or null when no entry in the chain matches.
   */
  public BlobIndexValue searchPath(String pPath) {
    if (fPath.equals(pPath))
      return this;
    if (fNext != null)
      return fNext.searchPath(pPath);
    return null;
  }

  public int countPaths() {
    if (fNext != null)
      return fNext.countPaths() + 1;
    return 1;
  }

  /**
   * Returns the new head, so the caller must store the result: if this entry matches, its
   * successor is returned and only that first match is unlinked.
   */
  public BlobIndexValue removePath(String pPath) {
    if (fPath.equals(pPath))
      return fNext;

    if (fNext != null)
      fNext = fNext.removePath(pPath);
    return this;
  }

  public void writeToStream(IStructWriter pWriter) {
    pWriter.addAsString(fPath);
    pWriter.addAsIntDynLength(fRefCounter);

    // countPaths includes the head, so subtracting one gives the number of pairs the reader
    // constructor's loop reads back.
    pWriter.addAsIntDynLength(countPaths() - 1);
    for (BlobIndexValue vNext = fNext; vNext != null; vNext = vNext.fNext) {
      pWriter.addAsString(vNext.fPath);
      pWriter.addAsIntDynLength(vNext.fRefCounter);
    }
  }
}
