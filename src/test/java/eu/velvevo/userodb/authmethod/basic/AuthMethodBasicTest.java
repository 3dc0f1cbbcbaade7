/*
 * Starts an in-process HTTP server on a free localhost port whose /check context answers 200 only
 * for the expected Authorization header. A "remote" auth method pointing at it is loaded from XML
 * and registered, next to an intern method, with a user manager; a user bound to that method then
 * has a wrong and a right password checked through the server.
 */
package eu.velvevo.userodb.authmethod.basic;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.userodb.UserOdbMgr;
import eu.velvevo.userodb.authmethod.intern.AuthMethodIntern;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An account with the "basic" auth method is checked by an HTTP Basic request to the configured URL (a server of the test on localhost).
 */
class AuthMethodBasicTest extends WebAppTestBase {

  @Test
  void passwordIsCheckedAgainstTheRemoteUrl() throws Exception {
    // The expected header is "Basic " followed by Base64 of "remoteUser:secret", the form the
    // method must send for the right password.
    String vExpected = "Basic " + Base64.getEncoder().encodeToString("remoteUser:secret".getBytes(StandardCharsets.UTF_8));
    // Port 0 lets the system pick a free port, read back later through getAddress().getPort() to
    // build the URL.
    HttpServer vRemote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vRemote.createContext("/check", pEx -> {
      // Length -1 sends no body; any other header gets 401, which checkPassword must read as a
      // failure.
      pEx.sendResponseHeaders(vExpected.equals(pEx.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
      pEx.close();
    });
    vRemote.start();
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    // The thread's database is opened before the user manager uses it, and the finally block
    // closes it and stops the server even when an assertion fails.
    vDriver.openThreadLocalDatabase();
    try {
      AuthMethodBasicLoader vLoader = new AuthMethodBasicLoader();
      SAXParserFactory vF = SAXParserFactory.newInstance();
      vF.setNamespaceAware(true);
      XMLReader vReader = vF.newSAXParser().getXMLReader();
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<authMethod code='remote'><remote url='http://localhost:"
          + vRemote.getAddress().getPort() + "/check'/></authMethod>")));
      UserOdbMgr vMgr = new UserOdbMgr(null, vDriver);
      vMgr.addAuthMethod(new AuthMethodIntern(""));
      vMgr.addAuthMethod(vLoader.getLoadedObject());
      // Both auth methods are added before endInit is called.
      vMgr.endInit();
      vMgr.updateUser("remoteUser", Map.of("authMethod", "remote"));
      assertFalse(vMgr.getUser("remoteUser").checkPassword("wrong"));
      assertTrue(vMgr.getUser("remoteUser").checkPassword("secret"));
      // The user is deleted so a later run starts without it.
      vMgr.deleteUser("remoteUser");
    } finally {
      vDriver.closeThreadLocalDatabase();
      vRemote.stop(0);
    }
  }
}
