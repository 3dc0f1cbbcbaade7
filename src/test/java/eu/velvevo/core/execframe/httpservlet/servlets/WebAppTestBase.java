package eu.velvevo.core.execframe.httpservlet.servlets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Deploys the real webapp (src/main/webapp, its web.xml and init-app XML) in an embedded Jetty on localhost.
 */
public abstract class WebAppTestBase {

  protected static Server sServer;
  protected static String sBase;

  @BeforeAll
  static void startServer() throws Exception {
    if (sServer != null) return;
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("localhost");
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vCtx = new WebAppContext("src/main/webapp", "/velvevo");
    vCtx.setParentLoaderPriority(true);
    sServer.setHandler(vCtx);
    sServer.start();
    sBase = "http://localhost:" + vConnector.getLocalPort() + "/velvevo/s/main";
  }

  @AfterAll
  static void keepServer() {
    // One server for the whole run; the JVM ends it.
  }

  /** @return {status, body} */
  protected static String[] get(String pPathAndQuery) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(sBase + pPathAndQuery).openConnection();
    int vStatus = vCon.getResponseCode();
    InputStream vIn = vStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    if (vIn != null) vIn.transferTo(vOut);
    return new String[] { String.valueOf(vStatus), vOut.toString(StandardCharsets.UTF_8) };
  }
}
