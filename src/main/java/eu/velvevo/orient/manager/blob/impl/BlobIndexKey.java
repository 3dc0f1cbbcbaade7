package eu.velvevo.orient.manager.blob.impl;

/**
 * Clé de l'index des blobs : la digest du contenu.
 * Orders and hashes the raw digest bytes, so keys can be used in both the HashMap of the pending
 * transaction entries and the sorted tree. The array is kept as is, so callers must not change it
 * after building a key.
 * Unlike eu.velvevo.orient.manager.blob.BlobIndexKey, it has no stream serializer: keys are stored by
 * ValueBlobIndexKeys, at fixed length.
 */
public class BlobIndexKey implements Comparable<BlobIndexKey> {

  /**
   * The array is kept by reference, not copied, and getDigest returns this same array.
   */
  protected byte[] fDigest;
  /**
   * Zero means the hash has not been computed yet.
   */
  protected int fHash;

  public BlobIndexKey(byte[] pDigest) {
    fDigest = pDigest;
  }

  public byte[] getDigest() {
    return fDigest;
  }

  @Override
  public boolean equals(Object pObj) {
    if(pObj == null) return false;
    // The class must match exactly, so a subclass instance never equals a BlobIndexKey.
    if(pObj.getClass() != BlobIndexKey.class) return false;
    byte[] v1 = fDigest;
    byte[] v2 = ((BlobIndexKey)pObj).fDigest;
    // Digests of different lengths are never equal. compareTo puts the shorter one first.
    if(v1.length != v2.length) return false;
    for(int i=0, l=v1.length; i<l; i++) {
      if(v1[i] != v2[i]) return false;
    }
    return true;
  }

  @Override
  public int compareTo(BlobIndexKey pOther) {
    byte[] v1 = fDigest;
    byte[] v2 = pOther.fDigest;
    if(v1.length == v2.length) {
      for(int i=0, l=v1.length; i<l; i++) {
        // Bytes are compared signed, so 0x80 sorts before 0x00. Persisted tree order depends on
        // this, so it must not change.
        if(v1[i] > v2[i]) return 1;
        if(v1[i] < v2[i]) return -1;
      }
      return 0;
    }
    return (v1.length > v2.length) ? 1 : -1;
  }

  @Override
  public int hashCode() {
    // A cached hash of 0 is recomputed on each call, which gives the right result, only more
    // slowly. An empty digest would throw here at index 0.
    if(fHash == 0) {
      int vHash = fDigest[0];
      for(int i=1, l=fDigest.length; i<l; i++) {
        vHash = (vHash * 31) + fDigest[i];
      }
      fHash = vHash;
    }
    return fHash;
  }
}
