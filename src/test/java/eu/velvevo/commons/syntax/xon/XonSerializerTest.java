/*
 * Checks the XML that XonSerializer writes for a map: objects become o, lists become a, keys go in
 * a k attribute and '<' is escaped.
 */
package eu.velvevo.commons.syntax.xon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XonSerializerTest {

  @Test
  void objectIsWrittenAsXml() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<>();
    vObj.put("k", "a<b");
    vObj.put("l", Arrays.asList(1, true, null));
    StringBuilder vSb = new StringBuilder();
    new XonSerializer(vSb).val(vObj);
    assertEquals("<o><s k=\"k\">a&lt;b</s><a k=\"l\"><n>1</n><true/><null/></a></o>", vSb.toString());
  }
}
