/*
 * Stores record ids as 10-byte entries in a raw byte array on the ValueListImmutableFixed base.
 * Each entry holds a 2-byte cluster id followed by an 8-byte cluster position, both through
 * OBinaryProtocol. A null is stored as cluster -1 and position -1, and since readEntry always
 * builds an ORecordId, it reads back as that id and not as null. toString and writeEntriesInfo
 * share one "index:rid" format.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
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

/**
 * Here each entry is on 10 bytes : short, long
 *
 */
public class ValueListRID extends ValueListImmutableFixed<ORID> implements IValueList<ORID> {


  public ValueListRID(IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(12);
  }

  public ValueListRID(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pCapacity);
  }

  public ValueListRID(List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    initRawEntries(pValue);
  }

  public ValueListRID(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pLen, pOwner);
  }

  @Override
  public IStruct getStruct() {
    return TypesBase.LIST_RID;
  }

  @Override
  protected int getFixedLengthEntry() {
    // Ten bytes per entry: 2 bytes for the short cluster id plus 8 bytes for the long position.
    return 10;
  }

  @Override
  protected ORID readEntry(int pIndex) {
    final int vOffset = index2Offset(pIndex);
    // The cluster id sits at the entry's offset and the position at offset + 2; a new ORecordId is
    // built for every read.
    return new ORecordId(OBinaryProtocol.bytes2short(fRawEntries, vOffset), OBinaryProtocol.bytes2long(fRawEntries, vOffset + 2));
  }

  @Override
  protected void writeEntry(ORID pElt, int pIndex) {
    int vOffset = index2Offset(pIndex);
    if (pElt != null) {
      // The cluster id is narrowed to a short, so only its low 16 bits are stored.
      OBinaryProtocol.short2bytes((short) pElt.getClusterId(), fRawEntries, vOffset);
      OBinaryProtocol.long2bytes(pElt.getClusterPosition(), fRawEntries, vOffset + 2);
    } else {
      // Null becomes the pair (-1, -1), which readEntry turns into an ORecordId with those values.
      OBinaryProtocol.short2bytes((short) -1, fRawEntries, vOffset);
      OBinaryProtocol.long2bytes((long) -1, fRawEntries, vOffset + 2);
    }
  }

  ////////////////// Debug //////////////////

  @Override
  protected void writeEntriesInfo(IStructWriter pWriter) {
    // Each entry is appended as "index:" plus the rid text, which ORID.toString writes directly
    // into the builder, and the pairs are separated by commas.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    int vOffset = 0;
    for (ORID vRid : this) {
      vSb.append(vOffset++);
      vSb.append(':');
      vRid.toString(vSb);
      vSb.append(',');
    }
    // Trims the final comma; an empty list leaves an empty string.
    if (vSb.length() > 0) {
      vSb.setLength(vSb.length() - 1);
    }
    pWriter.info(PoolBuffers.getStringAndFreeStringBuilder(vSb));
  }

  @Override
  public String toString() {
    // Builds the same "index:rid" list as writeEntriesInfo, using a pooled builder that is handed
    // back to the pool when the string is taken.
    StringBuilder vSb = PoolBuffers.popStringBuilder();
    int vOffset = 0;
    for (ORID vRid : this) {
      vSb.append(vOffset++);
      vSb.append(':');
      vRid.toString(vSb);
      vSb.append(',');
    }
    if (vSb.length() > 0) {
      vSb.setLength(vSb.length() - 1);
    }
    return PoolBuffers.getStringAndFreeStringBuilder(vSb);
  }
}
