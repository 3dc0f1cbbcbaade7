/*
 * Wraps a blob digest as an index key with byte-wise equality, ordering and hashing, plus a
 * serializer that stores the raw digest bytes and rebuilds a key from them. The array is kept by
 * reference, not copied.
 */
package eu.velvevo.orient.manager.blob;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import java.io.IOException;

public class BlobIndexKey implements Comparable<BlobIndexKey> {
  
  public static final OStreamSerializer SERIALIZER = new OStreamSerializer() {
    public String getName() {
      return "BlobIndexKey";
    }
    public byte[] toStream(Object pObject) throws IOException {
      // The array itself is written, so fromStream on these bytes gives a key equal to this one.
      return ((BlobIndexKey)pObject).fMd5;
    }
    public Object fromStream(byte[] pStream) throws IOException {
      return new BlobIndexKey(pStream);
    }
    
  };
  
  protected byte[] fMd5;
  protected int fHash;
    
  public BlobIndexKey(byte[] pMd5) {
    fMd5 = pMd5;
  }
  
  @Override
  public boolean equals(Object pObj) {
    if(pObj == null) return false;
    if(pObj.getClass() != BlobIndexKey.class) return false;
    byte[] v1 = fMd5;
    byte[] v2 = ((BlobIndexKey)pObj).fMd5;
    if(v1.length != v2.length) return false;
    for(int i=0, l=v1.length; i<l; i++) {
      if(v1[i] != v2[i]) return false;
    }
    return true;
  }

  @Override
  public int compareTo(BlobIndexKey pOther) {
    byte[] v1 = fMd5;
    byte[] v2 = pOther.fMd5;
    if(v1.length == v2.length) {
      for(int i=0, l=v1.length; i<l; i++) {
        if(v1[i] > v2[i]) return 1;
        if(v1[i] < v2[i]) return -1;
      }
      return 0;
    }
    return (v1.length > v2.length) ? 1 : -1;
  }
  
  @Override
  public int hashCode() {
    // Computed lazily and cached; a result of 0 is recomputed on every call. Example: digest {1,
    // 2} gives 1*31+2 = 33.
    if(fHash == 0) {
      int vHash = fMd5[0];
      for(int i=1, l=fMd5.length; i<l; i++) {
        vHash = (vHash * 31) + fMd5[i];
      }
      fHash = vHash;
    }
    return fHash;
  }
}
