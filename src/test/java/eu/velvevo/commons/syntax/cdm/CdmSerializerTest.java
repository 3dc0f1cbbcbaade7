/*
 * Checks the CDM text form in both directions: CdmSerializer writes a map of strings, lists and
 * nested maps into a StringBuilder, and CdmObjectBuilder parses that text back into an equal map.
 * Several malformed inputs must make the parser throw.
 */
package eu.velvevo.commons.syntax.cdm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CdmSerializerTest {

  @Test
  void objectIsWrittenAndParsedBack() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<>();
    vObj.put("k", "it's (a) *-");
    vObj.put("l", Arrays.asList("1", "2"));
    vObj.put("o", new LinkedHashMap<>(Map.of("z", "y")));
    vObj.put("with space", "v");
    StringBuilder vSb = new StringBuilder();
    CdmSerializer.serializeCdmObject(vObj, vSb);
    // Reading the expected text: a quote inside a value is doubled, a list opens with '*', its
    // items are separated by '.' and it closes with '-', and a key holding a space is written
    // quoted and followed by '.'.
    assertEquals("(k'it''s (a) *-'l*'1'.'2'-o(z'y')'with space'.'v')", vSb.toString());
    assertEquals(vObj, CdmObjectBuilder.parseCdm(vSb));
  }

  @Test
  void malformedCdmIsRejected() {
    for (String vBad : List.of("(a'x'", "(a'x", "(a(b'1')", "(a'1'))", "('1')")) {
      assertThrows(Exception.class, () -> CdmObjectBuilder.parseCdm(vBad), vBad);
    }
  }

  @Test
  void objectAndArrayNamesAreQuotedAndParsedBack() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<>();
    vObj.put("my obj", new LinkedHashMap<>(Map.of("z", "y")));
    vObj.put("my list", Arrays.asList("1", "2"));
    StringBuilder vSb = new StringBuilder();
    CdmSerializer.serializeCdmObject(vObj, vSb);
    assertEquals(vObj, CdmObjectBuilder.parseCdm(vSb));
  }
}
