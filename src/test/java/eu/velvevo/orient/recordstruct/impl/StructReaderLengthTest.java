package eu.velvevo.orient.recordstruct.impl;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import org.junit.jupiter.api.Test;

class StructReaderLengthTest {

  /** A blob value has a one-byte length prefix: a body of 200 bytes must read back as 200. */
  @Test
  void byteLengthPrefixOf200IsReadBack() {
    IStruct vStruct = TypesBase.BLOB;
    StructWriter vWriter = new StructWriter();
    vWriter.startValue(vStruct, 0);
    for (int i = 0; i < 200; i++) vWriter.addAsByte((byte) i);
    vWriter.endValue(vStruct);
    StructReader vReader = new StructReader(vWriter.toByteArray());
    // The value opens with its core struct id as a single byte; masking with 0xFF reads it
    // unsigned, so an id above 127 still compares equal.
    assertEquals(vStruct.getCoreStructId(), vReader.getAsByte() & 0xFF);
    assertEquals(200, vReader.xReadLength(vStruct, vStruct.getCoreStructId()));
  }
}
