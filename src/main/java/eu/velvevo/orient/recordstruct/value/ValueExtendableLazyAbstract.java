/*
 * Adds deferred decoding to extendable values by keeping a reader, a start position and a length
 * instead of decoding right away. unmarshall decodes once through readFromStream and restores the
 * reader's position, and writeValue copies the raw bytes as they are while the value is still
 * undecoded.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public abstract class ValueExtendableLazyAbstract<T> extends ValueExtendableAbstract<T> implements IValueLazyLoading<T> {
  protected StructReader fReader;
  protected int fPosition;
  protected int fLen;

  public ValueExtendableLazyAbstract() {}

  public ValueExtendableLazyAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueExtendableLazyAbstract(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fReader = pReader;
    fPosition = pPosition;
    fLen = pLen;
  }

  /**
   * The reader's position is saved and restored so that decoding does not disturb whatever is
   * being read around it; clearing fReader makes later calls do nothing.
   */
  @Override
  public void unmarshall() {
    if (fReader != null) {
      int vPos = fReader.getPosition();
      fReader.setPosition(fPosition);
      readFromStream(fReader, fLen, true);
      fReader.setPosition(vPos);
      fReader = null;
    }
  }

  @Override
  public final void writeValue(IStructWriter pWriter) {
    if (fReader != null) {
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    } else {
      writeToStream(pWriter);
    }
  }

  /**
   * Data coming from the database is only recorded for later decoding and leaves the value clean,
   * while any other source is decoded at once and marks the value dirty.
   */
  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    if (pInitFromDb) {
      fReader = pReader;
      fPosition = pReader.getPosition();
      fLen = pLen;
    } else
      readFromStream(pReader, pLen, pInitFromDb);
    fDirty = !pInitFromDb;
  }

  protected abstract void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb);

  protected abstract void writeToStream(IStructWriter pWriter);
}
