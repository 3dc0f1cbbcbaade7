package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.utils.collection.IListRemoveRange;
import eu.velvevo.orient.utils.collection.SubListSc;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Permet d'avoir une List de données de taille fixe codées dans le record.
 */
public abstract class ValueListImmutableFixed<E> extends ValueUpdatableAbstract<List<E>> implements IValueList<E>, IListRemoveRange {
  /**
   * Cursor over the outer list. The modification counter object is shared with the list, so the
   * count captured here is compared with the list's live count on every call.
   */
  protected class ListIter implements ListIterator<E> {
    protected int fPos = 0;
    protected int fLastReturned = -1;
    protected int fExpectedModCount = ValueListImmutableFixed.this.fModCount.fValue;

    protected ListIter(int index) {
      fPos = index;
    }

    @Override
    public boolean hasNext() {
      return fPos < ValueListImmutableFixed.this.size();
    }

    @Override
    public E next() {
      this.checkForComodification();
      try {
        // An out-of-range index is reported as ConcurrentModificationException if the list changed
        // since the last check, otherwise as NoSuchElementException.
        E next = ValueListImmutableFixed.this.get(fPos);
        fLastReturned = fPos++;
        return next;
      } catch (IndexOutOfBoundsException e) {
        this.checkForComodification();
        throw new NoSuchElementException();
      }
    }

    @Override
    public void remove() {
      if (fLastReturned == -1) {
        throw new IllegalStateException();
      }
      this.checkForComodification();

      try {
        ValueListImmutableFixed.this.remove(fLastReturned);
        // After next() the last returned index is below the cursor, so the cursor moves back one.
        // After previous() the two are equal and the cursor stays.
        if (fLastReturned < fPos) {
          fPos--;
        }
        fLastReturned = -1;
        // The iterator's own change must not trip the next check, so it takes the new count.
        fExpectedModCount = ValueListImmutableFixed.this.fModCount.fValue;
      } catch (IndexOutOfBoundsException e) {
        throw new ConcurrentModificationException();
      }
    }

    @Override
    public boolean hasPrevious() {
      return fPos > 0;
    }

    @Override
    public E previous() {
      this.checkForComodification();
      try {
        int i = fPos - 1;
        E previous = ValueListImmutableFixed.this.get(i);
        fPos = i;
        fLastReturned = i;
        return previous;
      } catch (IndexOutOfBoundsException e) {
        this.checkForComodification();
        throw new NoSuchElementException();
      }
    }

    @Override
    public int nextIndex() {
      return fPos;
    }

    @Override
    public int previousIndex() {
      return fPos - 1;
    }

    @Override
    public void set(E e) {
      if (fLastReturned == -1) {
        throw new IllegalStateException();
      }
      this.checkForComodification();

      try {
        ValueListImmutableFixed.this.set(fLastReturned, e);
        fExpectedModCount = ValueListImmutableFixed.this.fModCount.fValue;
      } catch (IndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      }
    }

    @Override
    public void add(E e) {
      this.checkForComodification();

      try {
        // The cursor moves past the inserted element, so a following next() returns the element
        // that was already after it.
        ValueListImmutableFixed.this.add(fPos++, e);
        fLastReturned = -1;
        fExpectedModCount = ValueListImmutableFixed.this.fModCount.fValue;
      } catch (IndexOutOfBoundsException ex) {
        throw new ConcurrentModificationException();
      }
    }

    protected void checkForComodification() {
      if (ValueListImmutableFixed.this.fModCount.fValue != fExpectedModCount) throw new ConcurrentModificationException();
    }

  }

  /**
   * Le tableau contentant les items de la liste sous forme d'octets
   */
  protected byte[] fRawEntries;
  /**
   * Position dans le buffer où commence la liste des éléments.
   */
  protected int    fOffset;
  /**
   * Compteur lors d'une mise à jour de dont l'itérateur garde une trace (ConcurrentModificationException)
   */
  protected MutableInt fModCount = new MutableInt();
  /**
   * Nombre d'éléments dans la liste
   */
  protected int    fSize;

  /**
   * Fixed-length entries stored in a byte array, with entry i at fOffset + i *
   * getFixedLengthEntry(). A clean list may share its buffer with the record it was read from.
   * Every write goes through isolateBufferForUpdates first so that shared bytes are never changed.
   */
  protected ValueListImmutableFixed(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueListImmutableFixed(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner, pIsDirty);
  }

  /**
   * Pour unmarshall
   */
  protected ValueListImmutableFixed(StructReader pBuffer, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false);
    // No copy is made: the reader's buffer is shared and stays read-only until the first update.
    // Since the list starts clean, that update copies it.
    fRawEntries = pBuffer.getUnderlyingBuffer();
    fOffset = pBuffer.getPosition();
    // For example, pLen 48 with 12-byte entries gives 4 entries.
    fSize = pLen / getFixedLengthEntry();
  }

  protected void initRawEntries(int pCapacity) {
    fRawEntries = new byte[pCapacity * getFixedLengthEntry()];
    fOffset = 0;
    fSize = 0;
  }

  @SuppressWarnings("unchecked")
  protected void initRawEntries(List<?> pValue) {
    // Ten spare entries are reserved. The constructors calling this start dirty, so add() writes
    // in place and grows only past that room.
    fRawEntries = new byte[(pValue.size() + 10) * getFixedLengthEntry()];
    fOffset = 0;
    for (Object vItem : pValue) {
      add((E)vItem);
    }
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_RID;
  }

  @Override
  public int size() {
    return fSize;
  }

  @Override
  public boolean isEmpty() {
    return fSize == 0;
  }

  @Override
  public boolean contains(Object pO) {
    for (int i = 0; i < fSize; i++) {
      if (this.readEntry(i).equals(pO)) return true;
    }
    return false;
  }

  @Override
  public Iterator<E> iterator() {
    return new ListIter(0);
  }

  @Override
  public Object[] toArray() {
    Object[] vResult = new Object[fSize];
    for (int i = 0; i < fSize; i++) {
      vResult[i] = this.readEntry(i);
    }
    return vResult;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] toArray(T[] pArray) {
    if (pArray.length < fSize) pArray = (T[]) (pArray.getClass() == Object[].class ? new Object[fSize] : Array.newInstance(pArray.getClass().getComponentType(), fSize));
    for (int i = 0; i < fSize; i++) {
      pArray[i] = (T)this.readEntry(i);
    }
    return pArray;
  }

  @Override
  public boolean add(E pElement) {
    fModCount.fValue++;
    // The buffer is isolated before fSize changes, because the copy takes fSize entries; counting
    // the new one would copy bytes beyond the stored entries.
    this.isolateBufferForUpdates(fSize + 1);
    fSize++;
    this.writeEntry(pElement, fSize - 1);
    return true;
  }

  @Override
  public boolean remove(Object pO) {
    fModCount.fValue++;
    int vOffset = fOffset;
    for (int i = 0; i < fSize; i++) {
      if (this.readEntry(i).equals(pO)) {
        if (i < fSize - 1) {
          this.isolateBufferForUpdates(fSize - 1);
          // Le buffer a pu être remplacé : on recalcule la position de l'entrée
          vOffset = this.index2Offset(i);
          System.arraycopy(fRawEntries, vOffset + this.getFixedLengthEntry(), fRawEntries, vOffset, (fSize - 1 - i) * this.getFixedLengthEntry());
        } else {
          // Simple supression de la fin, on peut se contenter de mettre fsize à jour.
          // il faut cependant mettre malgré tout la liste à jour si elle n'était pas dirty
          this.setDirty();
        }
        fSize--;
        return true;
      }
      vOffset += this.getFixedLengthEntry();
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    fModCount.fValue++;
    int vCountToAdd = pC.size();
    if (vCountToAdd == 0) return false;
    int vCurrentSize = fSize;
    // 0 mise à jour de la cache si besoin (si c'est null il faudra la mettre a jour plus tard)
    this.isolateBufferForUpdates(vCurrentSize + vCountToAdd);
    // 1 mise à jour du size
    fSize += vCountToAdd;
    // 2 écriture des entrées
    Iterator<? extends E> vEntry = pC.iterator();
    while (vEntry.hasNext()) {
      this.writeEntry(vEntry.next(), vCurrentSize++);
    }
    return true;
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    fModCount.fValue++;
    int vCountToAdd = pC.size();
    if (vCountToAdd == 0) return false;
    int vCurrentSize = fSize;
    // 0 mise à jour de la cache si besoin (si c'est null il faudra la mettre a jour plus tard)
    this.isolateBufferForUpdates(vCurrentSize + vCountToAdd);
    // 1 mise à jour du size
    fSize += vCountToAdd;
    // 2 déplacement si besoin
    int vOffset = this.index2Offset(pIndex);
    // Shift the tail right by vCountToAdd entries. For example, with 8-byte entries, inserting 2
    // at index 1 into 3 entries moves 16 bytes from byte 8 to byte 24.
    if (pIndex < vCurrentSize) {
      // On veut inserer à l'intérieur de la liste => il faut la recopier pour faire de la place.
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset + (vCountToAdd * this.getFixedLengthEntry()), (vCurrentSize - pIndex) * this.getFixedLengthEntry());
    }
    // 3 écriture des entrées
    Iterator<? extends E> vIt = pC.iterator();
    while (vIt.hasNext()) {
      this.writeEntry(vIt.next(), pIndex++);
    }
    return true;
  }

  @Override
  public void clear() {
    fModCount.fValue++;
    // A shared buffer is replaced by an empty one. setDirty is then called unconditionally so the
    // owner is notified even when the list was already dirty.
    this.isolateBufferForUpdates(0);
    fSize = 0;
    this.setDirty();
  }

  @Override
  public void removeRange(int pFromIndex, int pToIndex) {
    if (pFromIndex == pToIndex) return;
    assert (pToIndex > pFromIndex);
    fModCount.fValue++;
    final int vNewSize = fSize - (pToIndex - pFromIndex);
    if (pToIndex < fSize) {
      // On ne supprime pas en fin de liste, il faut recopier
      final byte[] vOldRaw = fRawEntries;
      final int vOldOffsetTo = this.index2Offset(pToIndex);

      this.isolateBufferForUpdates(vNewSize);

      final int vNewOffsetFrom = this.index2Offset(pFromIndex);

      // For example, with size 5 and range [1,3), the 2 entries from index 3 move to index 1,
      // leaving size 3.
      System.arraycopy(vOldRaw, vOldOffsetTo, fRawEntries, vNewOffsetFrom, (fSize - pToIndex) * this.getFixedLengthEntry());

    } else {
      // Simple supression de la fin, on peut se contenter de mettre fsize à jour.
      // il faut cependant mettre malgré tout la liste à jour si elle n'était pas dirty
      this.setDirty();
    }
    fSize = vNewSize;
  }

  @SuppressWarnings("unchecked")
  @Override
  public E get(int pIndex) {
    // The bounds are only checked when assertions are enabled.
    assert (pIndex >= 0 && pIndex < fSize);
    return this.readEntry(pIndex);
  }

  @Override
  public E set(int pIndex, E pElement) {
    fModCount.fValue++;
    assert (pIndex >= 0 && pIndex <= fSize);
    // 0 mise à jour de la cache si besoin (si c'est null il faudra la mettre a jour plus tard)
    this.isolateBufferForUpdates(fSize);
    // 1 lecture de l'élément à remplacer dans la cache si besoin
    E vElt = this.readEntry(pIndex);
    // 2 écriture de l'entrée
    this.writeEntry(pElement, pIndex);
    return vElt;
  }

  @Override
  public void add(int pIndex, E pElement) {
    assert (pIndex >= 0 && pIndex <= fSize);
    fModCount.fValue++;
    int vCurrentSize = fSize;
    // 0 mise à jour de la cache si besoin
    this.isolateBufferForUpdates(fSize + 1);
    // 1 mise à jour du size
    fSize++;
    // 2 déplacement si besoin
    int vOffset = this.index2Offset(pIndex);
    if (pIndex < vCurrentSize) {
      // On veut inserer à l'intérieur de la liste => il faut la recopier pour faire de la place.
      System.arraycopy(fRawEntries, vOffset, fRawEntries, vOffset + this.getFixedLengthEntry(), (vCurrentSize - pIndex) * this.getFixedLengthEntry());
    }
    // 3 écriture de l'entrée
    this.writeEntry(pElement, pIndex);
  }

  @Override
  public E remove(int pIndex) {
    assert (pIndex >= 0 && pIndex < fSize);
    fModCount.fValue++;
    // 1 lecture de l'élément à supprimer dans la cache si besoin
    E vElt = this.readEntry(pIndex);
    if (pIndex < fSize - 1) {
      // On ne supprime pas en fin de liste, il faut recopier
      this.isolateBufferForUpdates(fSize - 1);
      int vOffset = this.index2Offset(pIndex);
      System.arraycopy(fRawEntries, vOffset + this.getFixedLengthEntry(), fRawEntries, vOffset, (fSize - pIndex - 1) * this.getFixedLengthEntry());
    } else {
      // Simple supression de la fin, on peut se contenter de mettre fsize à jour.
      // il faut cependant mettre malgré tout la liste à jour si elle n'était pas dirty
      this.setDirty();
    }
    // 2 mise à jour du size
    fSize--;

    return vElt;
  }

  @Override
  public int indexOf(Object pO) {
    for (int i = 0; i < fSize; i++) {
      if (this.readEntry(i).equals(pO)) return i;
    }
    return -1;
  }

  @Override
  public int lastIndexOf(Object pO) {
    for (int i = fSize - 1; i >= 0; i--) {
      if (this.readEntry(i).equals(pO)) return i;
    }
    return -1;
  }

  @Override
  public ListIterator<E> listIterator() {
    return new ListIter(0);
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return new ListIter(pIndex);
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    assert (pFromIndex >= 0 && pFromIndex <= fSize);
    assert (pToIndex >= 0 && pToIndex <= fSize);
    assert (pFromIndex <= pToIndex);
    return SubListSc.subList(this, pFromIndex, pToIndex);
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    throw new ScException("not implemented");
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IValue copyFrom(IValue pFromValue, IValue.CopyObjective pObjective) {
    ValueListImmutableFixed<E> vFrom = (ValueListImmutableFixed<E>) pFromValue;
    // Only the source's live entries, from its own offset, are copied, plus room for 10 more. The
    // result owns its buffer at offset 0 and is dirty.
    int vLen = (vFrom.fSize + 10) * this.getFixedLengthEntry();
    this.fRawEntries = new byte[vLen];
    System.arraycopy(vFrom.fRawEntries, vFrom.fOffset, this.fRawEntries, 0, vFrom.fSize * this.getFixedLengthEntry());
    this.fOffset = 0;
    this.fSize = vFrom.fSize;
    this.setDirty();
    return this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    assert (fRawEntries.length >= ((fSize * this.getFixedLengthEntry()) + fOffset));
    int vLen = fSize * this.getFixedLengthEntry();
    // Exactly fSize entries are written, starting at fOffset. Spare capacity past them is never
    // written out.
    pWriter.startValue(this.getStruct(), vLen);
    if (pWriter.isForHumanRead()) {
      this.writeEntriesInfo(pWriter);
    }
    pWriter.writeBytes(fRawEntries, fOffset, vLen);
    pWriter.endValue(this.getStruct());
  }

  protected void writeEntriesInfo(@SuppressWarnings("unused") IStructWriter pWriter) {
    // Nothing by default
  }

  @Override
  public Object getModificationFlag() {
    // The counter object itself is returned, so a holder sees later increments.
    return fModCount;
  }

  protected void isolateBufferForUpdates(int pMinCapacity) {
    // On the first update of a clean list, a non-zero offset means the bytes live inside the
    // record buffer. They are copied into a fresh array with 10 spare entries. Math.min limits the
    // copy when the requested capacity is below the current size, as in clear().
    if (!fDirty) {
      this.setDirty();
      if (fOffset != 0) {
        // Il faudra faire une copie de l'originale car on ne veut pas update la partie sauvegardée dans le fichier.
        byte[] vNew = new byte[(pMinCapacity + 10) * this.getFixedLengthEntry()];
        System.arraycopy(fRawEntries, fOffset, vNew, 0, Math.min(vNew.length, fSize * this.getFixedLengthEntry()));
        fRawEntries = vNew;
        fOffset = 0;
        return;
      }
    }
    // même si c'est déjà dirty, il faut quand même anticiper le resize si besoin
    if (fRawEntries.length < pMinCapacity * this.getFixedLengthEntry()) {
      // Growth leaves 10 spare entries. For example, with a minimum of 13 entries of 8 bytes, the
      // new array is 184 bytes.
      byte[] vNew = new byte[(pMinCapacity + 10) * this.getFixedLengthEntry()];
      System.arraycopy(fRawEntries, fOffset, vNew, 0, fSize * this.getFixedLengthEntry());
      fRawEntries = vNew;
      fOffset = 0;
    }
  }

  protected int index2Offset(int pIndex) {
    // For example, index 3 with 8-byte entries at offset 100 gives byte 124.
    return (pIndex * this.getFixedLengthEntry()) + fOffset;
  }

  protected abstract int getFixedLengthEntry();

  /**
   * Takes an entry index, not a byte offset.
   */
  protected abstract E readEntry(int pIndex);

  protected abstract void writeEntry(E pElement, int pIndex);

}
