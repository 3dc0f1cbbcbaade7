/*
 * A view over a contiguous slice of a backing list that detects outside changes by comparing the
 * backing list's modification flag object with a copy taken at creation. Every read and write adds
 * fOffset to the index and delegates to the backing list. A structural change made through the
 * view updates fSize and modCount and re-reads the flag, so the view's own later checks still
 * pass. The backing list must implement IModificationFlag, because every check casts it. A nested
 * sublist wraps the view itself and compares against the flag the view stores.
 */
package eu.velvevo.orient.utils.collection;

import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * Sous-liste dont la détection des modifications concurrentes s'appuie sur IModificationFlag.
 *
 */
public class SubListSc<E> extends AbstractList<E> implements IModificationFlag, IListRemoveRange {

  /**
   * Picks the RandomAccess subclass when the backing list has that marker, so callers can still
   * test the view for it.
   */
  public static <E> List<E> subList(List<E> pList, int pFromIndex, int pToIndex) {
    return (pList instanceof RandomAccess) ? new RandomAccessSubList<>(pList, pFromIndex, pToIndex) : new SubListSc<>(pList, pFromIndex, pToIndex);
  }

  public static class RandomAccessSubList<E> extends SubListSc<E> implements RandomAccess {
    public RandomAccessSubList(List<E> list, int fromIndex, int toIndex) {
      super(list, fromIndex, toIndex);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
      // Nested views keep the RandomAccess marker and go through this view's methods, so its
      // offset, size and flag stay current.
      return new RandomAccessSubList<>(this, fromIndex, toIndex);
    }
  }

  protected List<E> fList;
  protected int fOffset;
  protected int fSize;
  /**
   * The backing list's flag as last seen, either at creation or after this view's own change; it
   * is compared with equals, not identity.
   */
  protected Object fExpectedModFlag;

  public SubListSc(List<E> pList, int pFromIndex, int pToIndex) {
    if (pFromIndex < 0)
      throw new IndexOutOfBoundsException("fromIndex = " + pFromIndex);
    if (pToIndex > pList.size())
      throw new IndexOutOfBoundsException("toIndex = " + pToIndex);
    if(pFromIndex > pToIndex)
      throw new IllegalArgumentException(
        "fromIndex(" + pFromIndex + ") > toIndex(" + pToIndex + ")");
    fList = pList;
    fOffset = pFromIndex;
    // For example, fromIndex 2 and toIndex 5 give fOffset 2 and fSize 3, covering backing indices
    // 2, 3 and 4.
    fSize = pToIndex - pFromIndex;
    // Throws ClassCastException if the backing list does not implement IModificationFlag.
    fExpectedModFlag = ((IModificationFlag)pList).getModificationFlag();
  }

  @Override
  public E set(int index, E element) {
    rangeCheck(index);
    checkForComodification();
    return fList.set(index+fOffset, element);
  }

  @Override
  public E get(int index) {
    rangeCheck(index);
    checkForComodification();
    return fList.get(index+fOffset);
  }

  @Override
  public int size() {
    checkForComodification();
    return fSize;
  }

  @Override
  public void add(int index, E element) {
    if (index<0 || index > fSize)
      throw new IndexOutOfBoundsException();
    checkForComodification();
    fList.add(index+fOffset, element);
    // The flag is re-read after the view's own insert, otherwise the next check would treat that
    // insert as an outside change.
    fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
    fSize++;
    modCount++;
  }

  @Override
  public E remove(int index) {
    rangeCheck(index);
    checkForComodification();
    E result = fList.remove(index+fOffset);
    fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
    fSize--;
    modCount++;
    return result;
  }

  @Override
  public void removeRange(int pFromIndex, int pToIndex) {
    checkForComodification();
    if (fList instanceof IListRemoveRange) {
      ((IListRemoveRange)fList).removeRange(pFromIndex + fOffset, pToIndex + fOffset);
    }
    else {
      // Removes from the highest index down so the indices still to remove do not shift; with
      // fOffset 2, removing view range 1 to 3 removes backing index 4, then 3.
      for (int i = pToIndex + fOffset - 1, vStop = pFromIndex + fOffset; i >= vStop; i--) {
        fList.remove(i);
      }
    }
    fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
    fSize -= (pToIndex - pFromIndex);
    modCount++;
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    // Appends at view index fSize, which is backing index fOffset + fSize, just after the slice.
    return addAll(fSize, c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends E> c) {
    if (index<0 || index>fSize)
      throw new IndexOutOfBoundsException(
                  "Index: "+index+", Size: "+fSize);
    int cSize = c.size();
    // An empty collection returns false and leaves the size, modCount and flag unchanged.
    if (cSize==0)
      return false;

    checkForComodification();
    fList.addAll(fOffset + index, c);
    fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
    fSize += cSize;
    modCount++;
    return true;
  }

  @Override
  public Iterator<E> iterator() {
    return listIterator();
  }

  @Override
  public ListIterator<E> listIterator(final int index) {
    checkForComodification();
    if (index<0 || index>fSize)
      throw new IndexOutOfBoundsException(
                  "Index: "+index+", Size: "+fSize);

    return new ListIterator<E>() {
      // Wraps a backing-list iterator placed at the translated position; the index methods below
      // subtract fOffset to map positions back into view coordinates.
      private ListIterator<E> i = fList.listIterator(index+fOffset);

      @Override
      public boolean hasNext() {
        // Stops at the view's end rather than the backing list's end, using the current fSize so
        // adds and removes through this iterator are counted.
        return nextIndex() < fSize;
      }

      @Override
      public E next() {
        if (hasNext())
          return i.next();
        else
          throw new NoSuchElementException();
      }

      @Override
      public boolean hasPrevious() {
        // Stops at view index 0, so previous never steps into backing elements before fOffset.
        return previousIndex() >= 0;
      }

      @Override
      public E previous() {
        if (hasPrevious())
          return i.previous();
        else
          throw new NoSuchElementException();
      }

      @Override
      public int nextIndex() {
        return i.nextIndex() - fOffset;
      }

      @Override
      public int previousIndex() {
        return i.previousIndex() - fOffset;
      }

      @Override
      public void remove() {
        i.remove();
        // The same bookkeeping as the view's own remove keeps later checks on the view passing
        // after an iterator removal.
        fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
        fSize--;
        modCount++;
      }

      @Override
      public void set(E e) {
        // Replacing an element is not structural, so the size and flag are not refreshed.
        i.set(e);
      }

      @Override
      public void add(E e) {
        i.add(e);
        fExpectedModFlag = ((IModificationFlag)fList).getModificationFlag();
        fSize++;
        modCount++;
      }
    };
  }

  @Override
  public List<E> subList(int fromIndex, int toIndex) {
    // The nested view takes this view as its backing list, so its checks compare against this
    // view's stored flag.
    return new SubListSc<>(this, fromIndex, toIndex);
  }

  @Override
  public Object getModificationFlag() {
    // Returns the stored copy rather than the backing list's live flag, so nested views see a
    // change only after this view has recorded it.
    return fExpectedModFlag;
  }

  /**
   * Checks if the given index is in range.  If not, throws an
   * IndexOutOfBoundsException.
   */
  private void rangeCheck(int index) {
    if (index<0 || index>=fSize)
      throw new IndexOutOfBoundsException("Index: "+index+",Size: "+fSize);
  }

  protected void checkForComodification() {
    // Any difference between the backing list's current flag and the stored one counts as a
    // concurrent change.
    if(!(((IModificationFlag)fList).getModificationFlag()).equals(fExpectedModFlag))
      throw new ConcurrentModificationException();
  }
}
