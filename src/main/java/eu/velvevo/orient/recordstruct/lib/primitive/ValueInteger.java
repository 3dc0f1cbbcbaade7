/*
 * Immutable record value holding one Integer; it is built from a caller's Integer or read from a
 * StructReader, and written as a value tagged with the INTEGER struct carrying the integer.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueInteger extends ValueImmutableAbstract<Integer> {

  public ValueInteger(Integer pValue) {
    // A null argument is stored as 0.
    super(pValue != null ? pValue : 0);
  }

  protected ValueInteger(StructReader pReader) {
    super(pReader.getAsInteger());
  }

  @Override
  public IStruct getStruct() {
    return TypesPrimitives.INTEGER;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsInteger(getPojo());
    pWriter.endValue(getStruct());
  }

}
