/*
 * Holds an immutable String[] that is either given directly or read lazily from a stream. It is
 * written as a count followed by each string, which is the order readFromStream expects.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueImmutableLazyAbstract;

public class ValueArrayString extends ValueImmutableLazyAbstract<String[]> {
  /**
   * Shared empty array that stands in for both null input and a zero count.
   */
  protected static final String[] EMPTY_ARRAY = new String[0];

  protected ValueArrayString(StructReader pReader,int pLen) {
    super(pReader, pReader.getPosition(), pLen);
  }

  public ValueArrayString(String[] pValue) {
    // A null argument is stored as EMPTY_ARRAY, so fPojo is never null after this constructor.
    fPojo = pValue==null ? EMPTY_ARRAY : pValue;
  }

  @Override
  public StructArrayString getStruct() {
    return TypesPrimitives.ARRAY_STRING;
  }

  @Override
  protected void readFromStream(StructReader pReader,int pLen) {
    int vLen = pReader.getAsIntDynLength();
    // A count of 0 reuses EMPTY_ARRAY instead of allocating a new array.
    if(vLen == 0) {
      fPojo = EMPTY_ARRAY;
    } else {
      fPojo = new String[vLen];
      for(int i=0; i<vLen; i++) {
        fPojo[i] = pReader.getAsString();
      }
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    int vLen = fPojo.length;
    // The count is written first so readFromStream knows how many strings to read.
    pWriter.addAsIntDynLength(vLen);
    for(int i=0; i<vLen; i++) {
      pWriter.addAsString(fPojo[i]);
    }
    pWriter.endValue(getStruct());
  }
}
