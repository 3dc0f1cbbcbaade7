/*
 * Checks, for both the database and the folder providers, that copying several items of one name
 * into one folder keeps every copy: items are put under /a, /b and /c, copied together to /d, then
 * read back one by one.
 */
package eu.velvevo.wsp.service.wspsrc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import org.junit.jupiter.api.Test;

/**
 * CopyTo of several items that share one content name: each gets its own name in the target folder, none is copied over
 * another.
 */
class SvcWspSrcCopySameNamesTest extends WebAppTestBase {

  @Test
  void threeItemsOfTheSameNameAreCopiedSideBySide() throws Exception {
    for (String[] vSvcs : new String[][] { { "adminWsp", "wspSrc" }, { "adminWspFs", "wspSrcFs" } }) {
      String vSvc = vSvcs[1];
      String vWsp = SvcWspSrcTest.createWsp(vSvcs[0]);
      // Each content names its folder ("text a" for /a), so the reads below tell which source
      // landed under which name.
      for (String vDir : new String[] { "a", "b", "c" }) {
        String[] vR = SvcWspSrcTest.post("/u/" + vSvc + "?cdaction=PutSrc&param=" + SvcWspSrcTest.enc(vWsp) + "&refUri="
            + SvcWspSrcTest.enc("/" + vDir + "/item.txt"), "text " + vDir);
        assertEquals("200", vR[0], vSvc + " PutSrc: " + vR[1]);
      }
      // refUris is a tab-separated list; the first copy keeps item.txt and the later ones, in list
      // order, get item_1.txt and item_2.txt.
      String[] vR = SvcWspSrcTest.src(vSvc, vWsp, "CopyTo", "/d", "/a/item.txt\t/b/item.txt\t/c/item.txt");
      assertEquals("200", vR[0], vSvc + " CopyTo: " + vR[1]);
      assertEquals("text a", SvcWspSrcTest.src(vSvc, vWsp, "GetSrc", "/d/item.txt", null)[1], vSvc);
      assertEquals("text b", SvcWspSrcTest.src(vSvc, vWsp, "GetSrc", "/d/item_1.txt", null)[1], vSvc);
      assertEquals("text c", SvcWspSrcTest.src(vSvc, vWsp, "GetSrc", "/d/item_2.txt", null)[1], vSvc);
    }
  }
}
