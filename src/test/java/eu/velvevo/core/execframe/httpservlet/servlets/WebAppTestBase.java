package eu.velvevo.core.execframe.httpservlet.servlets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Deploys the real webapp (src/main/webapp, its web.xml and init-app XML) in an embedded Jetty on localhost; src/test/webapp's
 * web-override.xml has it read initAppTest.xml, the shipped init-app plus what only the tests declare.
 */
public abstract class WebAppTestBase {

  protected static Server sServer;
  protected static String sBase;

  @BeforeAll
  static void startServer() throws Exception {
    // The server is static and shared by every subclass. @BeforeAll runs once per test class, so
    // later classes reuse the server that is already running.
    if (sServer != null) return;
    sServer = new Server();
    ServerConnector vConnector = new ServerConnector(sServer);
    vConnector.setHost("localhost");
    // Port 0 lets the system pick a free port. getLocalPort, read after start, gives the port
    // actually used.
    vConnector.setPort(0);
    sServer.addConnector(vConnector);
    WebAppContext vCtx = new WebAppContext("src/main/webapp", "/velvevo");
    // Classes come from the test class path first, so the tests and the webapp share the same
    // classes and statics (ExecFrameHttpServlet.getExecFrame is one).
    vCtx.setParentLoaderPriority(true);
    // The override descriptor is applied on top of the webapp's own web.xml.
    vCtx.setOverrideDescriptor("src/test/webapp/web-override.xml");
    sServer.setHandler(vCtx);
    sServer.start();
    // Every path given to the helpers is appended to this base: context /velvevo, then /s/main.
    sBase = "http://localhost:" + vConnector.getLocalPort() + "/velvevo/s/main";
  }

  /**
   * The server is never stopped here. A later class would find sServer set at the check in
   * startServer and use a stopped server.
   */
  @AfterAll
  static void keepServer() {
    // One server for the whole run; the JVM ends it.
  }

  /** @return {status, body} */
  protected static String[] get(String pPathAndQuery) throws Exception {
    return answer((HttpURLConnection) new URL(sBase + pPathAndQuery).openConnection());
  }

  /** A GET as pUser (HTTP Basic). @return {status, body} */
  protected static String[] getAs(String pUser, String pPassword, String pPath) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(sBase + pPath).openConnection();
    vCon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((pUser + ":" + pPassword).getBytes(StandardCharsets.UTF_8)));
    return answer(vCon);
  }

  /** A request with method pMethod and, unless pBody is null, that body of type pContentType. @return {status, body} */
  protected static String[] send(String pMethod, String pPathAndQuery, String pContentType, byte[] pBody) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(sBase + pPathAndQuery).openConnection();
    vCon.setRequestMethod(pMethod);
    if (pBody != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", pContentType);
      vCon.getOutputStream().write(pBody);
    }
    return answer(vCon);
  }

  /** @return {status, body} of the connection's answer (the error body from status 400 on). */
  protected static String[] answer(HttpURLConnection pCon) throws Exception {
    int vStatus = pCon.getResponseCode();
    // HttpURLConnection throws from getInputStream for error statuses, so the error stream is read
    // instead. That stream may be null when there is no body.
    InputStream vIn = vStatus < 400 ? pCon.getInputStream() : pCon.getErrorStream();
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    if (vIn != null) vIn.transferTo(vOut);
    // The body is decoded as UTF-8 whatever charset the response declares.
    return new String[] { String.valueOf(vStatus), vOut.toString(StandardCharsets.UTF_8) };
  }

  /** @return the pack pPack (a folder of test resources beside pOwner) zipped, its ${idPack} set to pId, without the entries pLeftOut. */
  protected static byte[] packZip(Class<?> pOwner, String pPack, String pId, String... pLeftOut) throws Exception {
    Path vRoot = Path.of(pOwner.getResource(pPack).toURI());
    ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBuf); Stream<Path> vWalk = Files.walk(vRoot)) {
      // The cast to Iterable lets a plain loop walk the stream, so the checked IOExceptions of its
      // body can propagate.
      for (Path vFile : (Iterable<Path>) vWalk.filter(Files::isRegularFile)::iterator) {
        // Entry names are relative and use '/' on every OS, which is the form pLeftOut must also
        // be given in.
        String vName = vRoot.relativize(vFile).toString().replace('\\', '/');
        if (List.of(pLeftOut).contains(vName)) continue;
        vZip.putNextEntry(new ZipEntry(vName));
        // Each file is read as UTF-8 text so that ${idPack} can be replaced in it.
        vZip.write(Files.readString(vFile).replace("${idPack}", pId).getBytes(StandardCharsets.UTF_8));
      }
    }
    return vBuf.toByteArray();
  }
}
