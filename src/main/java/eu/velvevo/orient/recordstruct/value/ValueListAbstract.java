/*
 * Implements a list value on top of an ArrayListSc held in fPojo. Every mutating method marks the
 * value dirty before delegating, and read methods delegate to the same list. Iterators are
 * read-only, so changes go through the list methods that record dirtiness. Access to the list is
 * synchronized, and the value reports itself as aware of concurrent reads.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.utils.collection.ArrayListSc;
import eu.velvevo.orient.utils.collection.IListRemoveRange;
import eu.velvevo.orient.utils.collection.IModificationFlag;
import eu.velvevo.orient.utils.collection.SubListSc;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ValueListAbstract<E> extends ValueCollectionAbstract<List<E>, E> implements IValueList<E>, IListRemoveRange {

  public ValueListAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public ValueListAbstract(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    createUnderlying(pCapacity);
  }

  /**
   * The list is sized 10 slots above the source size, and items are added with an unchecked cast,
   * so a wrong element type only shows up when the items are read.
   */
  public ValueListAbstract(List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    createUnderlying(pValue.size() + 10);
    for (Object vItem : pValue) {
      fPojo.add((E) vItem);
    }
  }

  protected ValueListAbstract(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  /**
   * Appends the source items to this list rather than replacing the current ones; the copy
   * objective is not used.
   */
  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueListAbstract<E> vFrom = (ValueListAbstract<E>) pFromValue;
    addAll(vFrom);
    return (RET) this;
  }

  @Override
  public void add(int pIndex, E pElement) {
    setDirty();
    getUnderlying().add(pIndex, pElement);
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    setDirty();
    return getUnderlying().addAll(pIndex, pC);
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return getUnderlying().containsAll(pC);
  }

  @Override
  public E get(int pIndex) {
    return getUnderlying().get(pIndex);
  }

  @Override
  public int indexOf(Object pO) {
    return getUnderlying().indexOf(pO);
  }

  /**
   * Wraps the iterator so remove() cannot change the list without marking the value dirty.
   */
  @Override
  public Iterator<E> iterator() {
    return CollectionUtil.unmodifiableIterator(getUnderlying().iterator());
  }

  @Override
  public int lastIndexOf(Object pO) {
    return getUnderlying().lastIndexOf(pO);
  }

  @Override
  public ListIterator<E> listIterator() {
    return Collections.unmodifiableList(getUnderlying()).listIterator();
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return Collections.unmodifiableList(getUnderlying()).listIterator(pIndex);
  }

  @Override
  public E remove(int pIndex) {
    setDirty();
    return getUnderlying().remove(pIndex);
  }

  /**
   * Relies on the list created by createUnderlying implementing IListRemoveRange.
   */
  @Override
  public void removeRange(int pFromIndex, int pToIndex) {
    setDirty();
    ((IListRemoveRange) getUnderlying()).removeRange(pFromIndex, pToIndex);
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    setDirty();
    return getUnderlying().removeAll(pC);
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    setDirty();
    return getUnderlying().retainAll(pC);
  }

  @Override
  public E set(int pIndex, E pElement) {
    setDirty();
    return getUnderlying().set(pIndex, pElement);
  }

  /**
   * Relies on the list implementing IModificationFlag, which holds for the ArrayListSc built by
   * createUnderlying.
   */
  @Override
  public Object getModificationFlag() {
    return ((IModificationFlag) getUnderlying()).getModificationFlag();
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    // The sublist is built over this value, not over the inner list, so its changes go through
    // this value's methods.
    return SubListSc.subList(this, pFromIndex, pToIndex);
  }

  /** Car toutes ces interfaces (IListRemoveRange, IModificationFlag, ...) sont appliquées sur un "ArrayListSc" */

  @Override
  public boolean isConcurrentReadAccessAware() {
    return true;
  }

  /**
   * Synchronized on this value so that concurrent readers see a consistent list reference.
   */
  @Override
  protected synchronized List<E> getUnderlying() {
    return super.getUnderlying();
  }

  @Override
  protected void createUnderlying() {
    fPojo = new ArrayListSc<>();
  }

  protected void createUnderlying(int pCapacity) {
    fPojo = new ArrayListSc<>(pCapacity);
  }
}
