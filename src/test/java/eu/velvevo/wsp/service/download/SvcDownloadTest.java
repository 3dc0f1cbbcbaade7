/*
 * Starts a local HTTP server on a free port with two paths, each guarded by HTTP Basic in its own
 * realm and accepting one fixed user and password. The download service of the downloadAuth
 * universe is looked up and called directly, not through the servlet. It must get content and a
 * file name from /download-auth/, fail with an IOException naming 401 on /other/, and put the FTP
 * scheme's account into an FTP URL.
 */
package eu.velvevo.wsp.service.download;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.velvevo.m.co.univers.HUniversMgr;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "download" service of the test universe "downloadAuth" (src/test/webapp/initAppTest.xml: an HTTP and an FTP
 * authScheme) fetches from a server on localhost that asks for HTTP Basic credentials.
 */
class SvcDownloadTest extends WebAppTestBase {

  static HttpServer sHttp;
  static String sRoot;

  @BeforeAll
  static void startHttp() throws Exception {
    // Port 0 lets the system pick a free port; sRoot is then built from the port actually bound.
    sHttp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    protect(sHttp.createContext("/download-auth/", vEx -> {
      vEx.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"given.txt\"");
      byte[] vBody = ("content of " + vEx.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      // For HEAD, the length -1 tells HttpExchange that no body follows. Other methods get a body
      // echoing the request path.
      vEx.sendResponseHeaders(200, "HEAD".equals(vEx.getRequestMethod()) ? -1 : vBody.length);
      vEx.getResponseBody().write("HEAD".equals(vEx.getRequestMethod()) ? new byte[0] : vBody);
      vEx.close();
    }), "download-auth");
    // /other/ sits in its own realm with the same accepted credentials; the test expects no scheme
    // of the universe to cover it.
    protect(sHttp.createContext("/other/", vEx -> {
      vEx.sendResponseHeaders(200, 2);
      vEx.getResponseBody().write("no".getBytes(StandardCharsets.UTF_8));
      vEx.close();
    }), "other");
    sHttp.start();
    sRoot = "http://localhost:" + sHttp.getAddress().getPort();
  }

  static void protect(HttpContext pCtx, String pRealm) {
    pCtx.setAuthenticator(new BasicAuthenticator(pRealm) {
      @Override
      public boolean checkCredentials(String pUser, String pPwd) {
        // The only pair accepted, the one the test expects the matching scheme to supply.
        return "downloadUser".equals(pUser) && "downloadPw".equals(pPwd);
      }
    });
  }

  @AfterAll
  static void stopHttp() {
    sHttp.stop(0);
  }

  static SvcDownload svc() throws Exception {
    // The service comes from the universe's registry, so the test sees the authSchemes that the
    // universe was configured with.
    return (SvcDownload) HUniversMgr.hGetUnivers("downloadAuth").getService("download");
  }

  @Test
  void contentAndNameComeWithTheCredentialsOfTheMatchingScheme() throws Exception {
    // The path holds non-ASCII letters. The server echoes the decoded path, so the content proves
    // the same file was requested.
    try (InputStream vIn = svc().getContent(sRoot + "/download-auth/\u00e9t\u00e9.txt")) {
      assertEquals("content of /download-auth/\u00e9t\u00e9.txt", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
    // The name comes from the Content-Disposition header, not from x.bin in the URL.
    assertEquals("given.txt", svc().getFilename(sRoot + "/download-auth/x.bin"));
  }

  @Test
  void aServerAskingCredentialsNoSchemeCoversIsRefused() {
    IOException vEx = assertThrows(IOException.class, () -> svc().getContent(sRoot + "/other/b.txt").close());
    // No credentials fit /other/, so the server's 401 surfaces in the exception message.
    assertTrue(vEx.getMessage().contains("401"), vEx.getMessage());
  }

  @Test
  void anFtpUrlIsReopenedWithTheAccountOfItsScheme() throws Exception {
    // openConnection on an FTP URL returns an unopened connection. prepareConnection is expected
    // to answer with one whose URL carries the scheme's user:password.
    URL vUrl = svc().prepareConnection(new URL("ftp://localhost:2121/pub/f.txt").openConnection()).getURL();
    assertEquals("downloadUser:downloadPw", vUrl.getUserInfo());
  }
}
