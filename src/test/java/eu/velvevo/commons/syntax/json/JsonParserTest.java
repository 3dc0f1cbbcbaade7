package eu.velvevo.commons.syntax.json;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonParserTest {

  @Test
  void parsesValuesAndJsonPathWalksThem() {
    Object vJson = new JsonParser().parseValue(" {\"a\":[1, 2.5, \"x\\u0041\\n\", true, null], \"b\":{\"c\":-3e2}} ");
    assertEquals(Arrays.asList(1, 2.5, "xA\n", true, null), ((Map<?, ?>)vJson).get("a"));
    assertEquals(-300, JsonPath.compilePath("b.c").execute(vJson));
    assertEquals("xA\n", JsonPath.compilePath("a.2").execute(vJson));
    assertNull(JsonPath.compilePath("a.9.z").execute(vJson));
  }

  @Test
  void malformedJsonIsRejected() {
    for (String vBad : List.of("{\"a\":1", "[1,,2]", "{\"a\" 1}", "01", "\"ab", "1 2", "tru", "", "{'a':1}")) {
      assertThrows(ScException.class, () -> new JsonParser().parseValue(vBad), vBad);
    }
  }

  @Test
  void readerReportsEventsAndStopsAfterTheValue() {
    JsonStandardHandler vHandler = new JsonStandardHandler();
    JsonReader vReader = new JsonReader();
    vReader.setJsonHandler(vHandler);
    String vSrc = "{\"a\":[1,\"x\"],\"b\":{\"d\":false}}  tail";
    assertEquals(vSrc.indexOf("tail"), vReader.parseValue(vSrc));
    assertEquals(new JsonParser().parseValue(vSrc.substring(0, vSrc.indexOf("tail"))).toString(), vHandler.getRoot().toString());
    assertThrows(ScException.class, () -> vReader.parseValue("[1,,2]"));
  }

  @Test
  void serializerEscapesAndIsReadBack() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<>();
    vObj.put("k", "\u00e9\"\n<");
    vObj.put("l", Arrays.asList(1, 2.5, null, true));
    StringBuilder vSb = new StringBuilder();
    new JsonSerializer(vSb, true).val(vObj);
    assertEquals("{\"k\":\"\\u00E9\\\"\\n<\",\"l\":[1,2.5,null,true]}", vSb.toString());
    assertEquals(vObj, new JsonParser().parseValue(vSb));
  }

  @Test
  void serializerEscapesControlChars() throws Exception {
    for (boolean vAscii : new boolean[] {false, true}) {
      StringBuilder vSb = new StringBuilder();
      new JsonSerializer(vSb, vAscii).val("a\bb\u0000c\f");
      assertEquals("\"a\\u0008b\\u0000c\\u000C\"", vSb.toString());
      assertEquals("a\bb\u0000c\f", new JsonParser().parseValue(vSb));
    }
  }
}
