/*
 * Checks that both the database and the folder administration services create and list a
 * workspace. Each creation posts the 1.0 test type with a fresh timestamped title, which doubles
 * as the code and must then appear in the List answer.
 */
package eu.velvevo.wsp.service.adminwsp;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * adminWsp on the repositories the program builds at start-up: in the database ("repos") and from folders listed in
 * wspList.xml ("reposFs").
 */
class SvcAdminWspTest extends WebAppTestBase {

  static final String WSPMETA = "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>";

  static String[] post(String pPathAndQuery, String pBody) throws Exception {
    return send("POST", pPathAndQuery, "text/xml", pBody.getBytes(StandardCharsets.UTF_8));
  }

  static String[] createWsp(String pSvc, String pTitle) throws Exception {
    // Encoded, this gives (title'<pTitle>'code'<pTitle>'). The response goes back unchecked, so
    // the caller can report status and body.
    String vParams = URLEncoder.encode("(title'" + pTitle + "'code'" + pTitle + "')", "UTF-8");
    return post("/u/" + pSvc + "?cdaction=CreateWsp&createParams=" + vParams, WSPMETA);
  }

  @Test
  void workspaceIsCreatedAndListedInBothProviders() throws Exception {
    for (String vSvc : new String[] { "adminWsp", "adminWspFs" }) {
      // A title new on each pass, so a workspace left by an earlier run cannot satisfy the
      // contains check.
      String vTitle = "t" + System.nanoTime();
      String[] vResp = createWsp(vSvc, vTitle);
      assertEquals("200", vResp[0], vSvc + ": " + vResp[1]);
      String[] vList = get("/u/" + vSvc + "?cdaction=List");
      assertEquals("200", vList[0], vList[1]);
      assertTrue(vList[1].contains(vTitle), vSvc + ": " + vResp[1] + vList[1]);
    }
  }
}
