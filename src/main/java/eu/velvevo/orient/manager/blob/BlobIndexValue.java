/*
 * Holds, for one blob digest, a singly linked chain of (path, reference count) entries and
 * converts it to and from the bytes stored as the index value. The nested SERIALIZER is what the
 * index uses. toStream writes the head and then each following entry as a string plus a
 * variable-length int. The byte constructor reads pairs back until the array is exhausted,
 * rebuilding the chain in the same order. Chain operations recurse from the head, and removePath
 * can return a different head that callers must keep.
 */
package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;

import java.io.IOException;

/**
 * Structure de la valeur associée à une clé (digest) dans l'index du blob manager.
 */
public class BlobIndexValue {

  /**
   * Shared by every instance; toStream locks it so two serializations never write into it at the
   * same time.
   */
  protected static final StructWriter WRITER = new StructWriter(128);

  public static final OStreamSerializer SERIALIZER = new OStreamSerializer() {

    @Override
    public String getName() {
      return "BlobIndexValue";
    }

    @Override
    public byte[] toStream(Object pObject) throws IOException {
      BlobIndexValue vBlob = (BlobIndexValue) pObject;
      return vBlob.toStream();
    }

    @Override
    public Object fromStream(byte[] pStream) throws IOException {
      return new BlobIndexValue(pStream);
    }
  };

  protected String fPath;
  protected int fRefCounter;
  protected BlobIndexValue fNext;

  public BlobIndexValue(String pPath, int pCounter, BlobIndexValue pNext) {
    fPath = pPath;
    fRefCounter = pCounter;
    fNext = pNext;
  }

  protected BlobIndexValue(byte[] pStream) {
    StructReader vReader = new StructReader(pStream);
    fPath = vReader.getAsString();
    fRefCounter = vReader.getAsIntDynLength();
    BlobIndexValue vPrevious = this;
    while (vReader.getPosition() < pStream.length) {
      // Java evaluates arguments left to right, so each pair is read path first then counter,
      // matching the order toStream writes them.
      vPrevious.fNext = new BlobIndexValue(vReader.getAsString(), vReader.getAsIntDynLength(), null);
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
    fRefCounter += pOffset;
    return fRefCounter;
  }

  public BlobIndexValue getNext() {
    return fNext;
  }

  public void setNext(BlobIndexValue pNext) {
    fNext = pNext;
  }

  public BlobIndexValue searchPath(String pPath) {
    if (fPath.equals(pPath)) return this;
    if (fNext != null) return fNext.searchPath(pPath);
    else return null;
  }

  public int countPaths() {
    if (fNext != null) return fNext.countPaths() + 1;
    return 1;
  }

  /**
   * Returns the new head. For A->B->C, removing B returns A now linked to C, and removing A
   * returns B. Only the first matching entry is removed.
   */
  public BlobIndexValue removePath(String pPath) {
    if (fPath.equals(pPath)) return fNext; // on retourne le next (cas particulier)
    // on appelle le next pour qu'il se supprime et on retourne this comme résultat.
    if (fNext != null) fNext = fNext.removePath(pPath);
    return this;
  }

  protected byte[] toStream() {
    synchronized (WRITER) {
      WRITER.reset();
      WRITER.addAsString(fPath);
      WRITER.addAsIntDynLength(fRefCounter);
      for (BlobIndexValue vNext = fNext; vNext != null; vNext = vNext.fNext) {
        WRITER.addAsString(vNext.fPath);
        WRITER.addAsIntDynLength(vNext.fRefCounter);
      }
      return WRITER.toByteArray();
    }
  }

}
