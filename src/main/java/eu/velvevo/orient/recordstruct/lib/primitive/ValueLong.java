/*
 * Immutable record value holding one Long, built from a caller's Long or read from a StructReader,
 * and written as a value tagged with the LONG struct carrying the long.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueLong extends ValueImmutableAbstract<Long> {

  public ValueLong(Long pValue) {
    // A null argument is stored as 0L.
    super(pValue != null ? pValue : 0L);
  }

  protected ValueLong(StructReader pReader) {
    super(pReader.getAsLong());
  }

  @Override
  public IStruct getStruct() {
    return TypesPrimitives.LONG;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    pWriter.addAsLong(getPojo());
    pWriter.endValue(getStruct());
  }

}
