/*
 * Stores a list of longs as consecutive 8-byte entries in a raw byte array, encoded and decoded
 * with OBinaryProtocol on the ValueListImmutableFixed base. A null written to the list is stored
 * as 0, so it reads back as 0 and not as null. The StructReader constructor leaves decoding of the
 * source bytes to the base class.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.serialization.OBinaryProtocol;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.List;

public class ValueListLong extends ValueListImmutableFixed<Long> implements IValueList<Long> {

  public ValueListLong(IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(12);
  }

  public ValueListLong(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pCapacity);
  }

  public ValueListLong(List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pValue);
  }

  public ValueListLong(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_LONG;
  }

  @Override
  protected int getFixedLengthEntry() {
    // Eight bytes per entry, the size of one long; index2Offset multiplies by this to find each
    // entry.
    return 8;
  }

  @Override
  protected Long readEntry(int pIndex) {
    // Decodes the 8 bytes at the entry's offset; nothing here can return null.
    return OBinaryProtocol.bytes2long(fRawEntries, index2Offset(pIndex));
  }

  @Override
  protected void writeEntry(Long pElt, int pIndex) {
    // A null element is stored as 0, so the null cannot be told apart from a real 0 afterwards.
    OBinaryProtocol.long2bytes(pElt != null ? pElt : 0, fRawEntries, index2Offset(pIndex));
  }


  ////////////////// Debug //////////////////

  @Override
  protected void writeEntriesInfo(IStructWriter pWriter) {
    // Lists the entries as "index:value" joined by commas, such as "0:5,1:0", with the trailing
    // comma trimmed.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    int vOffset = 0;
    for (Long vVal : this) {
      vSb.append(vOffset++);
      vSb.append(':');
      vSb.append(vVal);
      vSb.append(',');
    }
    if (vSb.length() > 0) {
      vSb.setLength(vSb.length() - 1);
    }
    pWriter.info(PoolBuffers.getStringAndFreeStringBuilder(vSb));
  }
}
