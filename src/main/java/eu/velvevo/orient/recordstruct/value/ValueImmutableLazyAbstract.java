/*
 * Adds lazy decoding to immutable values: they are built either from an object or from a reader
 * range that is decoded on the first call to getPojo or toString. Until then, writeValue copies
 * the raw bytes from the reader's buffer.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

public abstract class ValueImmutableLazyAbstract<T> extends ValueImmutableAbstract<T> implements IValueLazyLoading<T> {

  protected StructReader fReader;
  protected int fPosition;
  protected int fLen;

  public ValueImmutableLazyAbstract() {}

  public ValueImmutableLazyAbstract(T pData) {
    fPojo = pData;
  }

  public ValueImmutableLazyAbstract(StructReader pBuffer, int pPosition, int pLen) {
    fReader = pBuffer;
    fPosition = pPosition;
    fLen = pLen;
  }

  @Override
  public T getPojo() {
    unmarshall();
    return super.getPojo();
  }

  /**
   * Decodes only once: the reader's position is restored afterwards, and fReader is set to null so
   * later calls return at once.
   */
  @Override
  public void unmarshall() {
    if (fReader != null) {
      int vPos = fReader.getPosition();
      fReader.setPosition(fPosition);
      readFromStream(fReader, fLen);
      fReader.setPosition(vPos);
      fReader = null;
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    if (fReader != null) {
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    } else {
      writeToStream(pWriter);
    }
  }

  @Override
  public String toString() {
    unmarshall();
    return super.toString();
  }

  protected abstract void writeToStream(IStructWriter pWriter);

  protected abstract void readFromStream(StructReader pStream, int pLen);

}
