/*
 * Tests that both URL decoders turn the four UTF-8 bytes of one character beyond the basic plane
 * into its two UTF-16 chars.
 */
package com.velvevo.s.fw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Decoding of url-encoded text. */
class HUrlTest {

  @Test
  void aFourByteUtf8CharacterIsDecodedIntoItsSurrogatePair() throws Exception {
    assertEquals("a\uD83D\uDE00b", HUrl.decodeURI("a%F0%9F%98%80b", HUrl.URLENCODING_UTF8));
    // decodeUrl2 reads the same bytes written with * in place of %.
    assertEquals("a\uD83D\uDE00b", HUrl.decodeUrl2("a*F0*9F*98*80b"));
  }
}
