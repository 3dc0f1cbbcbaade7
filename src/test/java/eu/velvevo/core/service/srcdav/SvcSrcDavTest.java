/*
 * Exercises WebDAV over HTTP on the shared embedded server. createWsps runs once before the tests
 * and creates one workspace per service, through adminWsp for "dav" and adminWspFs for "davFs",
 * keeping each workspace code in sWsps. dav builds request paths from those codes. The first test
 * takes every workspace through create, copy, list, move, read and delete. The other tests use
 * only the "davFs" workspace to check OPTIONS, missing resources, locks, the Overwrite header,
 * plus signs and byte ranges.
 */
package eu.velvevo.core.service.srcdav;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WebDAV (services "dav" and "davFs") on workspaces of the database and folder repositories, through the servlet.
 */
class SvcSrcDavTest extends WebAppTestBase {

  /** WebDAV service → code of its test workspace: "dav" on the database repository, "davFs" on the folder one. */
  static final Map<String, String> sWsps = new LinkedHashMap<>();

  /** pHeaders: name, value, name, value... ; @return the response (body as a string). */
  static HttpResponse<String> req(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    // A null body becomes an empty publisher, so MKCOL, COPY, GET and the like carry no body;
    // method() passes WebDAV method names through unchanged.
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(sBase + pPath))
        .method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
    // pHeaders must have an even length: each step reads a name and the value after it.
    for (int i = 0; i < pHeaders.length; i += 2) vReq.header(pHeaders[i], pHeaders[i + 1]);
    // The default HttpClient does not follow redirects, so the status returned is the server's
    // first answer.
    return HttpClient.newHttpClient().send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  static String dav(String pSvc, String pPath) {
    // For example, dav("davFs", "/c.txt") gives "/u/davFs/<code>/c.txt"; req adds sBase in front,
    // and Destination headers must add it themselves.
    return "/u/" + pSvc + "/" + sWsps.get(pSvc) + pPath;
  }

  static String dav(String pPath) {
    return dav("davFs", pPath);
  }

  @BeforeAll
  static void createWsps() throws Exception {
    for (String[] vSvcs : new String[][] { { "dav", "adminWsp" }, { "davFs", "adminWspFs" } }) {
      // The nanoTime suffix gives a title unlikely to match a workspace already present in the
      // repositories.
      String vTitle = "dav" + System.nanoTime();
      // The CDM sets the title and the code to the same value; the posted XML body declares the
      // workspace type.
      String vParams = URLEncoder.encode("(title'" + vTitle + "'code'" + vTitle + "')", "UTF-8");
      HttpResponse<String> vResp = req("POST", "/u/" + vSvcs[1] + "?cdaction=CreateWsp&createParams=" + vParams,
          "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"Test\"/>", "Content-Type", "text/xml");
      // The code actually given is read from the infoWsp element of the answer, and only that
      // value is stored for dav.
      Matcher vCode = Pattern.compile("<infoWsp[^>]* code=\"([^\"]+)\"").matcher(vResp.body());
      assertTrue(vResp.statusCode() == 200 && vCode.find(), vResp.body());
      sWsps.put(vSvcs[0], vCode.group(1));
    }
  }

  @Test
  void folderAndFileAreCreatedListedCopiedMovedReadAndDeleted() throws Exception {
    for (String vSvc : sWsps.keySet()) {
      assertEquals(201, req("MKCOL", dav(vSvc, "/docs"), null).statusCode(), vSvc);
      assertEquals(201, req("PUT", dav(vSvc, "/docs/a.txt"), "hello").statusCode(), vSvc);
      // Destination is an absolute URL; the space in "b c.txt" is percent-encoded, and the listing
      // below must show the name in that encoded form in its href.
      assertEquals(201, req("COPY", dav(vSvc, "/docs/a.txt"), null, "Destination", sBase + dav(vSvc, "/docs/b%20c.txt")).statusCode(), vSvc);
      HttpResponse<String> vList = req("PROPFIND", dav(vSvc, "/docs"), null, "Depth", "1");
      assertEquals(207, vList.statusCode(), vList.body());
      // A getcontentlength of 5 matches the five bytes of "hello".
      assertTrue(vList.body().contains("/docs/a.txt</href>") && vList.body().contains("/docs/b%20c.txt</href>")
          && vList.body().contains("<getcontentlength>5<"), vList.body());
      assertEquals(201, req("MOVE", dav(vSvc, "/docs/b%20c.txt"), null, "Destination", sBase + dav(vSvc, "/c.txt")).statusCode(), vSvc);
      assertEquals(404, req("GET", dav(vSvc, "/docs/b%20c.txt"), null).statusCode(), vSvc);
      HttpResponse<String> vGet = req("GET", dav(vSvc, "/c.txt"), null);
      assertEquals(200, vGet.statusCode(), vSvc);
      assertEquals("hello", vGet.body(), vSvc);
      assertEquals(204, req("DELETE", dav(vSvc, "/c.txt"), null).statusCode(), vSvc);
      assertEquals(404, req("GET", dav(vSvc, "/c.txt"), null).statusCode(), vSvc);
    }
  }

  @Test
  void optionsAllowsMkcol() throws Exception {
    HttpResponse<String> vOptions = req("OPTIONS", dav("/"), null);
    assertTrue(vOptions.headers().firstValue("Allow").orElse("").contains("MKCOL"), vOptions.headers().toString());
  }

  @Test
  void missingResourceAnswers404() throws Exception {
    for (String vMethod : new String[] { "GET", "DELETE", "PROPFIND", "COPY" })
      assertEquals(404, req(vMethod, dav("/missing.txt"), null, "Destination", dav("/m2.txt")).statusCode(), vMethod);
  }

  @Test
  void lockedResourceAnswers423WithoutItsToken() throws Exception {
    // LOCK on a path that does not exist yet creates it, hence 201; the token for later requests
    // comes from the Lock-Token header.
    HttpResponse<String> vLock = req("LOCK", dav("/locked.txt"), null, "Timeout", "Second-60");
    assertEquals(201, vLock.statusCode(), vLock.body());
    String vToken = vLock.headers().firstValue("Lock-Token").orElseThrow();
    assertEquals(423, req("PUT", dav("/locked.txt"), "x").statusCode());
    assertEquals(423, req("LOCK", dav("/locked.txt"), null).statusCode());
    // Giving the token in parentheses in the If header lets the lock holder write; 204 because the
    // resource already exists.
    assertEquals(204, req("PUT", dav("/locked.txt"), "x", "If", "(" + vToken + ")").statusCode());
    assertEquals(204, req("UNLOCK", dav("/locked.txt"), null, "Lock-Token", vToken).statusCode());
    assertEquals(204, req("DELETE", dav("/locked.txt"), null).statusCode());
  }

  @Test
  void moveOntoAnExistingTargetWithoutOverwriteAnswers412() throws Exception {
    assertEquals(201, req("PUT", dav("/from.txt"), "from").statusCode());
    assertEquals(201, req("PUT", dav("/to.txt"), "to").statusCode());
    // With Overwrite F, a move onto an existing target answers 412 and leaves to.txt as it was.
    // With T the target is replaced, and 204 rather than 201 signals that the target already
    // existed.
    assertEquals(412, req("MOVE", dav("/from.txt"), null, "Destination", sBase + dav("/to.txt"), "Overwrite", "F").statusCode());
    assertEquals("to", req("GET", dav("/to.txt"), null).body());
    assertEquals(204, req("MOVE", dav("/from.txt"), null, "Destination", sBase + dav("/to.txt"), "Overwrite", "T").statusCode());
    assertEquals("from", req("GET", dav("/to.txt"), null).body());
  }

  @Test
  void moveKeepsAPlusSignOfTheDestination() throws Exception {
    assertEquals(201, req("PUT", dav("/plus.txt"), "plus").statusCode());
    // In a URL path '+' is a literal plus, not a space; the 404 on the "a b c" name checks that
    // the destination was not decoded as form data.
    assertEquals(201, req("MOVE", dav("/plus.txt"), null, "Destination", sBase + dav("/a+b%20c.txt")).statusCode());
    assertEquals("plus", req("GET", dav("/a+b%20c.txt"), null).body());
    assertEquals(404, req("GET", dav("/a%20b%20c.txt"), null).statusCode());
  }

  @Test
  void rangePastTheEndIsCutAtTheLastByte() throws Exception {
    assertEquals(201, req("PUT", dav("/range.txt"), "hello").statusCode());
    // A range of 1-99 on a 5-byte body is cut at the last index, 4: bytes 1 to 4 of "hello" are
    // "ello", reported as "bytes 1-4/5".
    HttpResponse<String> vGet = req("GET", dav("/range.txt"), null, "Range", "bytes=1-99");
    assertEquals(206, vGet.statusCode());
    assertEquals("bytes 1-4/5", vGet.headers().firstValue("Content-Range").orElse(null));
    assertEquals("ello", vGet.body());
  }
}
