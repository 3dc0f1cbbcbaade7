/*
 * Covers edge cases of the chunked memory streams: counting available bytes across a full chunk
 * plus a partial one, and reading after the source stream is detached or exhausted.
 */
package com.velvevo.s.fw.utils.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** In-memory streams made of pooled 4096-byte chunks. */
class HBufferStreamTest {

  @Test
  void availableCountsTheBytesOfTheLastChunk() throws Exception {
    HBufferStream vStream = new HBufferStream();
    // 4096 + 10 bytes fill one chunk and put 10 in a second, so available must add both: 4106,
    // then 4006 after 100 are read.
    vStream.write(new byte[4096 + 10]);
    InputStream vIn = vStream.hGetInputStream(true);
    assertEquals(4106, vIn.available());
    vIn.read(new byte[100]);
    assertEquals(4006, vIn.available());
  }

  @Test
  void theByteCachedWhenTheSourceIsDetachedIsStillRead() throws Exception {
    byte[] vData = new byte[5000];
    // Index 4095 is the first byte after the 4095 read next, and the 7 tells it apart from the
    // zeros.
    vData[4095] = 7;
    HMemoryInputStream vIn = new HMemoryInputStream(new ByteArrayInputStream(vData));
    assertEquals(4095, vIn.read(new byte[4095]));
    // After detaching, the stream must still deliver that next byte, then end of stream instead of
    // the remaining 904 source bytes.
    vIn.hStopReadSource();
    assertEquals(7, vIn.read());
    assertEquals(-1, vIn.read());
  }

  @Test
  void aMemoryInputStreamSupportsMarkOnceItsSourceIsExhausted() throws Exception {
    HMemoryInputStream vIn = new HMemoryInputStream(new ByteArrayInputStream(new byte[] { 1 }));
    assertEquals(1, vIn.read());
    assertEquals(-1, vIn.read());
    assertTrue(vIn.markSupported());
  }
}
