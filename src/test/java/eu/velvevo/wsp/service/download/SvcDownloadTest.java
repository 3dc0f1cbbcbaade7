package eu.velvevo.wsp.service.download;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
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
 * The universe's "download" service (initApp.xml: an HTTP and an FTP authScheme) fetches from a server on localhost that asks
 * for HTTP Basic credentials.
 */
class SvcDownloadTest extends WebAppTestBase {

  static HttpServer sHttp;
  static String sRoot;

  @BeforeAll
  static void startHttp() throws Exception {
    sHttp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    protect(sHttp.createContext("/job18-dl/", vEx -> {
      vEx.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"given.txt\"");
      byte[] vBody = ("content of " + vEx.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      vEx.sendResponseHeaders(200, "HEAD".equals(vEx.getRequestMethod()) ? -1 : vBody.length);
      vEx.getResponseBody().write("HEAD".equals(vEx.getRequestMethod()) ? new byte[0] : vBody);
      vEx.close();
    }), "job18");
    protect(sHttp.createContext("/job18-other/", vEx -> {
      vEx.sendResponseHeaders(200, 2);
      vEx.getResponseBody().write("no".getBytes(StandardCharsets.UTF_8));
      vEx.close();
    }), "job18other");
    sHttp.start();
    sRoot = "http://localhost:" + sHttp.getAddress().getPort();
  }

  static void protect(HttpContext pCtx, String pRealm) {
    pCtx.setAuthenticator(new BasicAuthenticator(pRealm) {
      @Override
      public boolean checkCredentials(String pUser, String pPwd) {
        return "job18".equals(pUser) && "job18pw".equals(pPwd);
      }
    });
  }

  @AfterAll
  static void stopHttp() {
    sHttp.stop(0);
  }

  static SvcDownload svc() {
    return (SvcDownload) ExecFrameHttpServlet.getExecFrame("main").getUniverse().getService("download");
  }

  @Test
  void contentAndNameComeWithTheCredentialsOfTheMatchingScheme() throws Exception {
    try (InputStream vIn = svc().getContent(sRoot + "/job18-dl/\u00e9t\u00e9.txt")) {
      assertEquals("content of /job18-dl/\u00e9t\u00e9.txt", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("given.txt", svc().getFilename(sRoot + "/job18-dl/x.bin"));
  }

  @Test
  void aServerAskingCredentialsNoSchemeCoversIsRefused() {
    IOException vEx = assertThrows(IOException.class, () -> svc().getContent(sRoot + "/job18-other/b.txt").close());
    assertTrue(vEx.getMessage().contains("401"), vEx.getMessage());
  }

  @Test
  void anFtpUrlIsReopenedWithTheAccountOfItsScheme() throws Exception {
    URL vUrl = svc().prepareConnection(new URL("ftp://localhost:2121/pub/f.txt").openConnection()).getURL();
    assertEquals("job18:job18pw", vUrl.getUserInfo());
  }
}
