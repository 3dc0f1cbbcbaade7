/*
 * Keeps a list of BlobIndexKey digests in one raw byte array, where each entry occupies a fixed
 * slot as long as a digest and entry i starts at index2Offset(i). marshallEntry writes a key's
 * digest bytes into its slot, and unmarshallEntry copies a slot back out into a new BlobIndexKey.
 * The constructors size the raw array from the blob tree's rake capacity, an explicit capacity or
 * a list, or build the list from a reader.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixedCached;

import java.util.Arrays;
import java.util.List;

/**
 * Liste des clés (composées de la digest). Les clés sont stockées par position, à longueur fixe.
 */
public class ValueBlobIndexKeys extends ValueListImmutableFixedCached<BlobIndexKey> implements IValueList<BlobIndexKey> {
  /**
   * Slot width is read once when the class loads; every offset and copy below relies on it.
   */
  protected static int sEntryLength = BlobDbMgr.getDigestLength();

  public ValueBlobIndexKeys(IValueOwnerAware pOwner) {
    super(pOwner, true);
    // Without an explicit capacity, the blob tree configuration's rake capacity sizes the array.
    initRawEntries(TypesTree.TREE_BLOBS.getTreeConfig().getRakeCapacity());
  }

  public ValueBlobIndexKeys(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner, true);
    initRawEntries(pCapacity);
  }

  public ValueBlobIndexKeys(List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner, true);
    initRawEntries(pValue);
  }

  public ValueBlobIndexKeys(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pLen, pOwner);
  }

  /** {@inheritDoc} */
  @Override
  public IStruct getStruct() {
    return TypesTree.TREE_BLOBS_KEYS;
  }

  /** {@inheritDoc} */
  @Override
  protected int getFixedLengthEntry() {
    return sEntryLength;
  }

  /** {@inheritDoc} */
  @Override
  protected BlobIndexKey unmarshallEntry(int pIndex) {
    int vOffset = index2Offset(pIndex);
    // A fresh array is used on each read, so the returned key does not share bytes with
    // fRawEntries.
    byte[] vDigest = new byte[sEntryLength];
    System.arraycopy(fRawEntries, vOffset, vDigest, 0, sEntryLength);
    return new BlobIndexKey(vDigest);
  }

  /** {@inheritDoc} */
  @Override
  protected void marshallEntry(BlobIndexKey pElt, int pIndex) {
    if (pElt == null) {
      int vStart = index2Offset(pIndex);
      // A null element clears its whole slot to zero bytes instead of failing.
      Arrays.fill(this.fRawEntries, vStart, vStart + sEntryLength, (byte) 0);
    } else {
      byte[] vDigest = pElt.getDigest();
      // Exactly sEntryLength bytes are copied: a shorter digest makes arraycopy throw
      // IndexOutOfBoundsException, and a longer one is cut to the slot width.
      System.arraycopy(vDigest, 0, fRawEntries, index2Offset(pIndex), sEntryLength);
    }
  }
}
