/*
 * Immutable boolean value. Because it is immutable, copy and attach return the same instance and
 * copyFrom always throws. It is written as one byte, 1 for true and 0 for false.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueAbstract;

public class ValueBoolean extends ValueAbstract<Boolean>{

  /**
   * Shared instances. They can be reused anywhere because attach and copy never change or
   * duplicate a ValueBoolean.
   */
  public static final ValueBoolean TRUE = new ValueBoolean(true);
  public static final ValueBoolean FALSE = new ValueBoolean(false);

  protected boolean fValue;

  public ValueBoolean() {}

  public ValueBoolean(boolean pValue) {
    fValue = pValue;
  }

  @Override
  public StructBoolean getStruct() {
    return TypesPrimitives.BOOLEAN;
  }

  @Override
  public Boolean getPojo() {
    // Returns the canonical Boolean.TRUE or Boolean.FALSE rather than a new boxed object.
    return fValue ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  public <RET extends IValue<Boolean>> RET copy(IValueOwnerAware pNewOwner, IValue.CopyObjective pObjective) {
    // No copy is needed, because the state can never change.
    return (RET)this;
  }

  @Override
  public <RET extends IValue<Boolean>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Always throws, because fValue cannot be updated through the value interface.
    throw new ScException("Imutable value can not be updated.");
  }

  @Override
  public <RET extends IValue<Boolean>> RET attach(IValueOwnerAware pOwner) {
    // Returns this without recording the owner, so one instance can sit in many owners at once.
    return (RET)this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    // Writes 1 for true and 0 for false. StructBoolean.readValue treats any nonzero byte as true.
    pWriter.addAsByte((byte)(fValue ? 1 : 0));
    pWriter.endValue(getStruct());
  }

  @Override
  public String toString() {
    return fValue ? "true" : "false";
  }

}
