/*
 * Holds the BlobIndexValue entries of one key as a list and defines their stream encoding: an
 * entry count as a dynamic-length int, followed by each entry's own encoding. readFromStream reads
 * the count, preallocates the list and decodes the entries with this list pushed as owner on the
 * reader. writeToStream writes the same layout between startValue and endValue.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.recordstruct.value.ValueListAbstract;
import eu.velvevo.orient.utils.collection.ArrayListSc;

import java.util.List;
import java.util.RandomAccess;

public class ValueBlobIndexValues extends ValueListAbstract<BlobIndexValue> implements RandomAccess {
  public ValueBlobIndexValues(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public ValueBlobIndexValues(int pCapacity, IValueOwnerAware pOwner) {
    super(pCapacity, pOwner);
  }

  public ValueBlobIndexValues(List<?> pValue, IValueOwnerAware pOwner) {
    super(pValue, pOwner);
  }

  protected ValueBlobIndexValues(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  /** {@inheritDoc} */
  @Override
  public IStruct getStruct() {
    return TypesTree.TREE_BLOBS_VALUES;
  }

  /** {@inheritDoc} */
  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    int vSize = pReader.getAsIntDynLength();
    // The extra 16 slots leave room for additions after loading; 10 stored entries give a capacity
    // of 26.
    fPojo = new ArrayListSc<>(vSize + 16);
    // This list is pushed as owner before decoding, so each BlobIndexValue built from the reader
    // sees it; it is popped once all entries are read.
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      fPojo.add(new BlobIndexValue(pReader));
    }
    pReader.popOwner();
  }

  /** {@inheritDoc} */
  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 2097151);

    // The size is captured before iteration and decremented per entry written, so an iteration
    // yielding a different count than size() fails below.
    int vSize = getUnderlying().size();
    pWriter.addAsIntDynLength(vSize);

    for (BlobIndexValue vEntry : getUnderlying()) {
      vEntry.writeToStream(pWriter);
      vSize--;
    }

    // The number of entries written must match the announced size.
    if (vSize != 0) {
      throw new ScException("?");
    }

    pWriter.endValue(getStruct());
  }
}
