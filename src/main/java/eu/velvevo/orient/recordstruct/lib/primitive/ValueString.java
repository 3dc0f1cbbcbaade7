/*
 * Immutable String value tagged with the STRING struct; a null argument is stored as the empty
 * string, and writing emits the string's chars.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueString extends ValueImmutableAbstract<String> {

  protected ValueString() {
    // utilisé par ValueStringLazy
  }

  public ValueString(String pValue) {
    fPojo = pValue != null ? pValue : "";
  }

  @Override
  public StructString getStruct() {
    return TypesPrimitives.STRING;
  }


  @Override
  public void writeValue(IStructWriter pWriter) {
    String vPojo = getPojo();
    // The announced size is twice the char count, e.g. "abc" announces 6.
    pWriter.startValue(getStruct(), vPojo.length() * 2);
    pWriter.writeChars(vPojo);
    pWriter.endValue(getStruct());
  }
}
