package eu.velvevo.core.service.generic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

/**
 * The universe's generic service "sequence", through ServletService: an action other than Do is refused.
 */
class SvcGenericTest extends WebAppTestBase {

  @Test
  void unknownCdActionIsAnError() throws Exception {
    String[] vResp = get("/u/sequence?cdaction=Undo");
    assertEquals("500", vResp[0], vResp[1]);
    assertTrue(vResp[1].contains("'Undo' est inconnu"), vResp[1]);
  }
}
