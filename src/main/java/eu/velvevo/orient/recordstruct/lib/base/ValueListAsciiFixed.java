/*
 * Keeps a list of fixed-length strings packed into one byte array, one byte per character, with
 * each entry starting at the offset that index2Offset gives. The attached StructListAsciiFixed
 * supplies the entry length, which decides the slot size for reading, for writing and for the
 * entry count. A null entry is written as a slot filled with -1 bytes, and it reads back as null.
 * The StructReader constructor reads in place from the reader's own buffer instead of copying it.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.List;

/**
 * Entries have a fixed length.
 */
public class ValueListAsciiFixed extends ValueListImmutableFixed<String> implements IValueList<String> {
  /**
   * Source of the fixed entry length; every read, write and size calculation goes through it, so
   * it must be set before any entry is touched.
   */
  protected StructListAsciiFixed fStruct;

  /**
   * Constructor with default capacity.
   */
  public ValueListAsciiFixed(StructListAsciiFixed pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(12);
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(pCapacity);
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(pValue);
  }

  public ValueListAsciiFixed(StructListAsciiFixed pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pOwner, false); // No need to copy the source
    // Must be assigned before the size computation below, because getFixedLengthEntry reads this
    // field.
    fStruct = pStruct;
    // Shares the reader's buffer and starts at the reader's current position, so the entries are
    // read in place.
    fRawEntries = pReader.getUnderlyingBuffer();
    fOffset = pReader.getPosition();
    // For example, pLen 30 with a fixed length of 10 gives 3 entries; any remainder bytes are
    // dropped by integer division.
    fSize = pLen / getFixedLengthEntry();
  }

  @Override
  public IStruct getStruct() {
    return fStruct;
  }

  @Override
  protected int getFixedLengthEntry() {
    return fStruct.getFixedLength();
  }

  @Override
  protected String readEntry(int pIndex) {
    final int vOffset = index2Offset(pIndex);
    // Only the first byte of the slot is checked for the null marker that writeEntry fills in.
    if (fRawEntries[vOffset] == -1) {
      return null;
    } else {
      // Decodes exactly the fixed length of bytes using the platform default charset, so the
      // result always has the slot's length.
      return new String(fRawEntries, vOffset, fStruct.getFixedLength());
    }
  }

  @Override
  protected void writeEntry(String pElt, int pIndex) {
    int vOffset = index2Offset(pIndex);
    final int vLen = fStruct.getFixedLength();
    // pElt must hold at least the fixed length of characters; only the first vLen are stored, each
    // narrowed to its low 8 bits.
    if (pElt != null) {
      for (int i = 0; i < vLen; i++) {
        fRawEntries[vOffset++] = (byte) pElt.charAt(i);
      }
    } else {
      // A null is written as a slot filled with -1, which readEntry recognises from its first
      // byte.
      for (int i = 0; i < vLen; i++) {
        fRawEntries[vOffset++] = (byte) -1;
      }
    }
  }

  ////////////////// Debug //////////////////

  @Override
  protected void writeEntriesInfo(IStructWriter pWriter) {
    // Builds "index:value" pairs separated by commas, such as "0:ab,1:null" for two entries.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    int vOffset = 0;
    for (String vStr : this) {
      vSb.append(vOffset++);
      vSb.append(':');
      vSb.append(vStr);
      vSb.append(',');
    }
    // Removes the trailing comma; an empty list yields an empty string.
    if (vSb.length() > 0) {
      vSb.setLength(vSb.length() - 1);
    }
    pWriter.info(PoolBuffers.getStringAndFreeStringBuilder(vSb));
  }

  @Override
  public String toString() {
    // Uses the same "index:value" format as writeEntriesInfo, taking a pooled builder that is
    // handed back to the pool once the string is taken.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    int vOffset = 0;
    for (String vStr : this) {
      vSb.append(vOffset++);
      vSb.append(':');
      vSb.append(vStr);
      vSb.append(',');
    }
    if (vSb.length() > 0) {
      vSb.setLength(vSb.length() - 1);
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }

}
