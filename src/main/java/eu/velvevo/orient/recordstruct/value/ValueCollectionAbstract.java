/*
 * Exposes a lazily obtained underlying collection through the Collection interface and marks the
 * value dirty only when a change reports that the collection was modified. Reads go straight to
 * getUnderlying with no side effect.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.Collection;
import java.util.Iterator;

public abstract class ValueCollectionAbstract<C extends Collection<E>, E> extends ValueWrappedObjectLazyAbstract<C> implements Collection<E> {

  protected ValueCollectionAbstract() {}

  protected ValueCollectionAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected ValueCollectionAbstract(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public void clear() {
    // Clearing an empty collection returns early and leaves the dirty flag as it is.
    if (getUnderlying().isEmpty()) {
      return;
    }
    getUnderlying().clear();
    setDirty();
  }

  @Override
  public boolean contains(Object pKey) {
    return getUnderlying().contains(pKey);
  }

  @Override
  public Iterator<E> iterator() {
    // Removals made through the returned iterator reach the underlying collection directly and do
    // not call setDirty.
    return getUnderlying().iterator();
  }

  @Override
  public boolean isEmpty() {
    return getUnderlying().isEmpty();
  }

  @Override
  public boolean add(E pEntry) {
    // Example: adding an element that a set already holds returns false, so the value does not
    // become dirty.
    if (getUnderlying().add(pEntry)) {
      setDirty();
      return true;
    }
    return false;
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    if (getUnderlying().addAll(pC)) {
      setDirty();
      return true;
    }
    return false;
  }

  @Override
  public boolean remove(Object pKey) {
    boolean vRemoveOk = getUnderlying().remove(pKey);
    if (vRemoveOk) {
      setDirty();
    }
    return vRemoveOk;
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    boolean vRemoveOk = getUnderlying().removeAll(pC);
    if (vRemoveOk) {
      setDirty();
    }
    return vRemoveOk;
  }

  @Override
  public int size() {
    return getUnderlying().size();
  }

  @Override
  public Object[] toArray() {
    return getUnderlying().toArray();
  }

  @Override
  public <T> T[] toArray(T[] pA) {
    return getUnderlying().toArray(pA);
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // An owned value that asks to be removed is taken out of the collection; TRUE means it was
    // found and removed, and null is returned for any other event or a miss.
    if (pEvent.equals("removeThisValue")) {
      if (getUnderlying().remove(pOwnedValue)) {
        setDirty();
        return Boolean.TRUE;
      }
    }
    return null;
  }
}
