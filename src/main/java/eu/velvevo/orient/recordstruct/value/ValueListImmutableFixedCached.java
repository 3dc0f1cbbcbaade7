/*
 * Adds a per-index object cache over the fixed-width byte entries of the parent list, so a decoded
 * entry is reused instead of being decoded again. readEntry and writeEntry fill the cache lazily
 * and hand the byte work to the subclass through unmarshallEntry and marshallEntry. setDirty and
 * isolateBufferForUpdates drop the cache, because the parent moves raw bytes with System.arraycopy
 * without moving the cached objects, so cached positions could otherwise point at the wrong
 * elements.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.List;

/**
 * Permet d'avoir une List de données de taille fixe codées dans le record.
 */
public abstract class ValueListImmutableFixedCached<E> extends ValueListImmutableFixed<E> {
  /**
   * Decoded elements by list index; null means the whole cache, or one slot, has not been decoded
   * yet.
   */
  protected E[] fCache;

  @SuppressWarnings("unchecked")
  public ValueListImmutableFixedCached(IValueOwnerAware pOwner) {
    super(pOwner);
    // Starts with a writable buffer that has room for 12 entries before the first resize.
    this.initRawEntries(12);
  }

  @SuppressWarnings("unchecked")
  public ValueListImmutableFixedCached(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pCapacity);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public ValueListImmutableFixedCached(List pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pValue);
  }

  /**
   * Pour unmarshall
   */
  public ValueListImmutableFixedCached(StructReader pBuffer, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pLen, pOwner);
  }

  protected ValueListImmutableFixedCached(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    // Reads can change shared state, because readEntry fills and reallocates fCache, so concurrent
    // reads are not declared safe here.
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET setDirty() {
    // Any change can shift or replace entries, so cached objects are discarded before the parent
    // marks this value and its owner dirty.
    fCache = null;
    return super.setDirty();
  }

  @Override
  protected void isolateBufferForUpdates(int pMinCapacity) {
    fCache = null;
    super.isolateBufferForUpdates(pMinCapacity);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected final E readEntry(int pOffset) {
    if (fCache == null) {
      // Sized with 10 spare slots; for example, fSize 3 gives 13 slots.
      fCache = (E[])new Object[fSize + 10];
    } else if (fCache.length < pOffset + 1) {
      E[] vNew = (E[])new Object[fSize + 10];
      System.arraycopy(fCache, 0, vNew, 0, fCache.length);
      fCache = vNew;
    }
    E vValue = fCache[pOffset];
    // A stored null cannot be told apart from an empty slot, so a null element is unmarshalled
    // again on every read.
    if (vValue != null) return vValue;
    vValue = this.unmarshallEntry(pOffset);
    fCache[pOffset] = vValue;
    return vValue;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void writeEntry(E pElt, int pIndex) {
    if (fCache == null) {
      fCache = (E[])new Object[fSize + 10];
    } else if (fCache.length < pIndex + 1) {
      E[] vNew = (E[])new Object[fSize + 10];
      System.arraycopy(fCache, 0, vNew, 0, fCache.length);
      fCache = vNew;
    }
    // Mise à jour du cache avant le marshalling
    fCache[pIndex] = pElt;
    this.marshallEntry(pElt, pIndex);
  }

  protected abstract E unmarshallEntry(int pOffset);

  protected abstract void marshallEntry(E pElt, int pOffset);

}
