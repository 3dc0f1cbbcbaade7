package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueAbstract;

/**
 * Immutable holder for a single Byte. Copying and attaching return this same instance, and
 * updating it in place is refused. A null input is stored as 0, so getPojo never returns null.
 */
public class ValueByte extends ValueAbstract<Byte> {

  protected Byte fValue = 0;

  public ValueByte() {}

  public ValueByte(Byte pValue) {
    fValue = pValue != null ? pValue : 0;
  }

  @Override
  public StructByte getStruct() {
    return TypesPrimitives.BYTE;
  }

  @Override
  public Byte getPojo() {
    return fValue;
  }

  @Override
  public <RET extends IValue<Byte>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // The value never changes, so every owner can share this one instance instead of getting a
    // copy.
    return (RET) this;
  }

  @Override
  public <RET extends IValue<Byte>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Changing the value means building a new ValueByte. This one throws on any update.
    throw new ScException("Imutable value can not be updated.");
  }

  @Override
  public <RET extends IValue<Byte>> RET attach(IValueOwnerAware pOwner) {
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The size hint is 0, so the writer gets no payload length in advance for this value.
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsByte(fValue);
    pWriter.endValue(getStruct());
  }

  @Override
  public String toString() {
    return Byte.toString(fValue);
  }
}
