/*
 * Loads a small web.xml into a named servlet engine, sends raw HTTP/1.0 requests to it as bytes
 * and reads the raw responses. It checks that a declared servlet answers both GET and form POST
 * with its init parameter, the request parameter, its context and servlet paths, and a MIME
 * mapping from the same file. It also checks that a near-miss path, a mapping to an undeclared
 * servlet and a servlet whose class cannot be loaded all answer 404.
 */
package com.velvevo.s.se;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class HServletEngineTest {

  /**
   * Public and static with a no-argument constructor, so the engine can create it from the class
   * name in web.xml.
   */
  public static class Hello extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
      pResp.setContentType("text/plain");
      // Writes greeting, who, context path plus servlet path, and the MIME type of a .foo name,
      // separated by spaces, so one string shows each source.
      pResp.getWriter().write(getInitParameter("greeting") + " " + pReq.getParameter("who") + " " + pReq.getContextPath() + pReq.getServletPath()
          + " " + getServletContext().getMimeType("a.foo"));
    }

    @Override
    protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
      // POST answers like GET, so a parameter from a form body can be compared with one from the
      // query.
      doGet(pReq, pResp);
    }
  }

  /**
   * Looks the engine up by name on every call, so it works only after testEngine has been
   * registered; the third argument is passed as null.
   */
  static String request(String pRequest) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    HServletEngineMgr.hGet().hGetServletEngine("testEngine").hServiceRequest(new ByteArrayInputStream(pRequest.getBytes(StandardCharsets.UTF_8)), vOut, null);
    return vOut.toString(StandardCharsets.UTF_8);
  }

  @Test
  void webAppFileDeclaresTheServletThatAnswers() throws Exception {
    // Written under target/test-data/se, which is created if absent.
    Path vWebXml = Files.createDirectories(Path.of("target", "test-data", "se")).resolve("web.xml");
    Files.writeString(vWebXml, "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>" + Hello.class.getName() + "</servlet-class>"
        + "<init-param><param-name>greeting</param-name><param-value>Bonjour</param-value></init-param></servlet>"
        + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
        + "<servlet-mapping><servlet-name>undeclared</servlet-name><url-pattern>/x</url-pattern></servlet-mapping>"
        + "<servlet><servlet-name>broken</servlet-name><servlet-class>no.such.Servlet</servlet-class></servlet>"
        + "<servlet-mapping><servlet-name>broken</servlet-name><url-pattern>/broken</url-pattern></servlet-mapping>"
        + "<mime-mapping><extension>foo</extension><mime-type>text/x-foo</mime-type></mime-mapping></web-app>");
    // The engine must be registered under the name that request() looks up.
    HServletEngine vEngine = new HServletEngine("testEngine");
    HServletEngineMgr.hGet().hAddServletEngine(vEngine);
    // Mounted at context /app; the second argument is passed as null.
    vEngine.hLoadWebApp("/app", null, vWebXml.toUri().toURL());

    // /hello/p reaches the hello servlet with context /app and servlet path /hello, and the extra
    // /p is left out of the printed path.
    String vGet = request("GET /app/hello/p?who=Ana HTTP/1.0\r\nHost: localhost\r\n\r\n");
    // The engine answers with HTTP/1.1 even to an HTTP/1.0 request.
    assertTrue(vGet.startsWith("HTTP/1.1 200"), vGet);
    assertTrue(vGet.endsWith("Bonjour Ana /app/hello text/x-foo"), vGet);
    String vPost = request("POST /app/hello HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 6\r\n\r\nwho=Bo");
    assertTrue(vPost.endsWith("Bonjour Bo /app/hello text/x-foo"), vPost);
    // A parameter value holding :// and slashes must not be taken as part of the path.
    String vUrlParam = request("GET /app/hello/p?who=http://a/b HTTP/1.0\r\nHost: localhost\r\n\r\n");
    assertTrue(vUrlParam.endsWith("Bonjour http://a/b /app/hello text/x-foo"), vUrlParam);
    // An absolute-form request target: scheme and host are dropped before mapping.
    String vAbsolute = request("GET http://localhost/app/hello?who=Ana HTTP/1.0\r\n\r\n");
    assertTrue(vAbsolute.endsWith("Bonjour Ana /app/hello text/x-foo"), vAbsolute);
    // /helloworld only shares a prefix with /hello and is not matched.
    assertTrue(request("GET /app/helloworld HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404"));
    // Mapped to a servlet name that no servlet element declares.
    assertTrue(request("GET /app/x HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404"));
    // The declared servlet whose class cannot be found answers 404 as well.
    assertTrue(request("GET /app/broken HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404"));
    // Nor does the context hand out a dispatcher for that path.
    assertNull(vEngine.hGetServletContext("/app").getRequestDispatcher("/broken"));
  }
}
