package eu.velvevo.core.service.generic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * The universe's generic service "sequence", through ServletService: Do hands the dialog to the sender named by its
 * dialogResult (SequenceGenSvc, the counter "main" of the repository's database); an action other than Do is refused.
 */
class SvcGenericTest extends WebAppTestBase {

  private static long nextValue() throws Exception {
    String[] vResp = get("/u/sequence?cdaction=Do");
    assertEquals("200", vResp[0], vResp[1]);
    // This takes the digits of nextValue from the JSON, allowing spaces around the colon.
    Matcher vM = Pattern.compile("\"nextValue\"\\s*:\\s*(\\d+)").matcher(vResp[1]);
    assertTrue(vM.find(), vResp[1]);
    return Long.parseLong(vM.group(1));
  }

  @Test
  void doGivesConsecutiveNumbersOfTheSequence() throws Exception {
    // The counter persists between runs, so only the step between two calls is checked, never an
    // absolute value.
    long vFirst = nextValue();
    assertEquals(vFirst + 1, nextValue());
  }

  @Test
  void unknownCdActionIsAnError() throws Exception {
    String[] vResp = get("/u/sequence?cdaction=Undo");
    assertEquals("500", vResp[0], vResp[1]);
    // The server's message is in French, and the test matches that exact text.
    assertTrue(vResp[1].contains("'Undo' est inconnu"), vResp[1]);
  }
}
