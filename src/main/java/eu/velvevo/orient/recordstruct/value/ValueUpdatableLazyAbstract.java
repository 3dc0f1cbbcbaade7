package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueLazyLoading;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Value that can defer reading its bytes: while fReader is set, the data is still the raw slice
 * [fPosition, fPosition + fLen) of the reader's buffer.
 */
public abstract class ValueUpdatableLazyAbstract<T> extends ValueUpdatableAbstract<T> implements IValueLazyLoading<T> {
  /** Reader pointant dans la source */
  protected StructReader fReader;
  /**
   * Position de début dans le reader
   * 
   */
  protected int fPosition;
  /**
   * Taille des données à lire dans le reader
   * 
   */
  protected int fLen;

  protected ValueUpdatableLazyAbstract() {
  }

  protected ValueUpdatableLazyAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueUpdatableLazyAbstract(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fReader = pReader;
    fPosition = pPosition;
    fLen = pLen;
  }

  // IValueLazyLoading

  @Override
  public void unmarshall() {
    if (fReader != null) {
      // Save and restore the shared reader's cursor, because the same reader may be used by other
      // values of the record at another position.
      int vPos = fReader.getPosition();
      fReader.setPosition(fPosition);
      readFromStream(fReader, fLen, true);
      fReader.setPosition(vPos);
      // Dropping the reader marks the value as loaded, so later calls do nothing and writeValue
      // switches to writeToStream.
      fReader = null;
    }
  }

  @Override
  public final void writeValue(IStructWriter pWriter) {
    // Still unread: copy the original bytes as they are instead of decoding and re-encoding them.
    if (fReader != null) {
      pWriter.addAsValue(this, fReader.getUnderlyingBuffer(), fPosition, fLen);
    } else {
      writeToStream(pWriter);
    }
  }

  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    if (pInitFromDb) {
      // Lazy mode keeps the reader and the current position; the caller must still advance the
      // reader past pLen bytes itself.
      this.fReader = pReader;
      this.fPosition = pReader.getPosition();
      this.fLen = pLen;
    } else {
      readFromStream(pReader, pLen, pInitFromDb);
    }
    this.fDirty = !pInitFromDb; // On change l'état si on ne viens pas de la base;
  }

  /** A implémenter en cas d'utilisation d'un mode différé de lecture */
  protected abstract void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb);

  /** A implémenter en cas d'utilisation d'un mode différé de lecture */
  protected abstract void writeToStream(IStructWriter pWriter);

}
