package com.velvevo.s.fw.utils.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** In-memory streams made of pooled 4096-byte chunks. */
class HBufferStreamTest {

  @Test
  void availableCountsTheBytesOfTheLastChunk() throws Exception {
    HBufferStream vStream = new HBufferStream();
    vStream.write(new byte[4096 + 10]);
    InputStream vIn = vStream.hGetInputStream(true);
    assertEquals(4106, vIn.available());
    vIn.read(new byte[100]);
    assertEquals(4006, vIn.available());
  }
}
