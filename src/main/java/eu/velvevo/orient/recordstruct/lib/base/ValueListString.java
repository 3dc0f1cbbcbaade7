/*
 * Holds a list of variable-length strings in an in-memory list (fPojo) instead of a fixed-size
 * byte layout. Reading takes a dynamic-length count and then that many strings from the
 * StructReader. Writing emits the count and then each string, inside startValue and endValue calls
 * that name this struct.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueListAbstract;
import eu.velvevo.orient.utils.collection.ArrayListSc;

import java.util.List;
import java.util.RandomAccess;

public class ValueListString extends ValueListAbstract<String> implements RandomAccess {

  /**
   * Constructor with default capacity.
   */
  public ValueListString(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /**
   * Constructor with initial capacity.
   */
  public ValueListString(int pCapacity, IValueOwnerAware pOwner) {
    super(pCapacity, pOwner);
  }

  public ValueListString(List<?> pValue, IValueOwnerAware pOwner) {
    super(pValue, pOwner);
  }

  protected ValueListString(StructReader pBuffer, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pBuffer, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_STRING;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen) {
    // The entry count comes first in the stream, encoded as a dynamic-length int.
    int vSize = pReader.getAsIntDynLength();
    // ValueListString is RandomAccess
    fPojo = new ArrayListSc<>(vSize + 16);
    // This list is pushed as the reader's owner while its strings are read and popped once they
    // are all read.
    pReader.pushOwner(this);
    for (int i = 0; i < vSize; i++) {
      fPojo.add(pReader.getAsString());
    }
    pReader.popOwner();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 2097151);
    int vSize = getUnderlying().size();
    // The count is written before the strings so that readFromStream knows how many to read back.
    pWriter.addAsIntDynLength(vSize);
    for (String vEntry : getUnderlying()) {
      pWriter.addAsString(vEntry);
      vSize--;
    }
    // vSize counts down once per string written; any other value than 0 means iteration gave a
    // different count than size(), and the write is aborted with an exception.
    if (vSize != 0)
      throw new ScException("");
    pWriter.endValue(getStruct());
  }

}
