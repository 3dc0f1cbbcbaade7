/*
 * Immutable marker value whose pojo is null, tagged with the NULL struct; copying and attaching
 * return the same instance, updating throws, and writing emits an empty value.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueAbstract;

/**
 * Valeur immuable représentant explicitement null.
 */
public class ValueNull<T> extends ValueAbstract<T> {

  /**
   * Raw-typed shared instance; since it holds no data it can stand for null of any type T.
   */
  public final static ValueNull NULL = new ValueNull();

  @Override
  public StructNull getStruct() {
    return TypesPrimitives.NULL;
  }

  @Override
  public T getPojo() {
    return null;
  }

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
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    // Nothing is added between start and end, so the value carries only its struct and a zero
    // size.
    pWriter.endValue(getStruct());
  }

  @Override
  public String toString() {
    return "null";
  }

}
