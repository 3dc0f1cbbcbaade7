package eu.velvevo.orient.recordstruct.lib.primitive;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;

import org.junit.jupiter.api.Test;

class ValueByteTest {

  /** A null pojo converts to a byte value that can be printed and written, as 0 like the other primitives. */
  @Test
  void nullPojoIsWrittenAndPrintedAsZero() {
    ValueByte vValue = TypesPrimitives.BYTE.toValue(null, null);
    assertEquals("0", vValue.toString());
    StructWriter vWriter = new StructWriter();
    vValue.writeValue(vWriter);
    StructReader vReader = new StructReader(vWriter.toByteArray());
    assertEquals(TypesPrimitives.BYTE.getCoreStructId(), vReader.getAsByte() & 0xFF);
    assertEquals(0, vReader.getAsByte());
  }
}
