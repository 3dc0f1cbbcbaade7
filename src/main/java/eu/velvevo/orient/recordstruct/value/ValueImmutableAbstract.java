/*
 * Defines the base for values whose content is a single object fixed at construction. Copying or
 * attaching returns the same instance and copyFrom throws, so one instance can be shared between
 * owners. Equality, hash code and text form all come from the held object.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

public abstract class ValueImmutableAbstract<T> extends ValueAbstract<T> implements Comparable<IValue<?>> {
  protected T fPojo;

  public ValueImmutableAbstract() {}

  public ValueImmutableAbstract(T pData) {
    fPojo = pData;
  }

  @Override
  public T getPojo() {
    return fPojo;
  }

  /**
   * Returns this instance unchanged for any owner, so copies share the same object.
   */
  @Override
  public <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    return (RET) this;
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new ScException("Imutable value can not be updated.");
  }

  @Override
  public <RET extends IValue<T>> RET attach(IValueOwnerAware pOwner) {
    return (RET) this;
  }

  @Override
  public String toString() {
    return getPojo() == null ? "null" : getPojo().toString();
  }

  @Override
  public int hashCode() {
    return getPojo() == null ? 0 : getPojo().hashCode();
  }

  @Override
  public boolean equals(Object pObj) {
    if (pObj == null) return false;
    else {
      if (pObj instanceof ValueImmutableAbstract) {
        Object vPojo = ((ValueImmutableAbstract<?>) pObj).getPojo();
        if ((vPojo == null) && (getPojo() == null)) return true;
        else if ((vPojo != null) && (vPojo.equals(getPojo()))) return true;
      }
    }
    return false;
  }

  /**
   * Throws ClassCastException if the held object does not implement Comparable.
   */
  @Override
  public int compareTo(IValue<?> pO) {
    return ((Comparable) getPojo()).compareTo(pO.getPojo());
  }
}
