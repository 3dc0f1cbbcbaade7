/*
 * Tests FacetDownload against small HTTP servers started on free ports of localhost. The first
 * test loads the facet from a module element through FacetDownloadLoader and captures it with a
 * proxied item type's setModule. It then calls getFacet on proxied items whose DOM feeds the
 * location XPath. The second test installs a pack built from resources, creates a workspace of
 * that pack's type, and reads an item through dav. Servers are stopped and the pack is uninstalled
 * in finally blocks.
 */
package eu.velvevo.facet.download;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** FacetDownload, loaded by its loader, fetches what the item's XPath locates through the universe's "download" service. */
class FacetDownloadTest extends WebAppTestBase {

  @SuppressWarnings("unchecked")
  static <T> T obj(Class<T> pItf, Map<String, Object> pAnswers) {
    // Each call on the proxy returns the value mapped to the method's name, whatever the
    // arguments; unmapped methods return null, and for a primitive return type that null makes the
    // proxy throw.
    return (T)Proxy.newProxyInstance(pItf.getClassLoader(), new Class<?>[]{pItf}, (p, m, a) -> pAnswers.get(m.getName()));
  }

  static String read(ISrcNode pNode) throws Exception {
    // Reads the whole facet stream as UTF-8 and closes it, even when reading fails.
    try(InputStream vIn = pNode.newInputStream(false)) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void loadedFacetDownloadsWhatTheItemLocates() throws Exception {
    HttpServer vHttp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vHttp.createContext("/files/", vEx -> {
      // Any path under /files/ gets "got " plus that path, with a filename in Content-Disposition;
      // a HEAD gets headers only, -1 meaning no body.
      vEx.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"given.txt\"");
      byte[] vBody = ("got " + vEx.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      vEx.sendResponseHeaders(200, "HEAD".equals(vEx.getRequestMethod()) ? -1 : vBody.length);
      if(!"HEAD".equals(vEx.getRequestMethod())) vEx.getResponseBody().write(vBody);
      vEx.close();
    });
    vHttp.start();
    try {
      Map<String, Object> vModules = new HashMap<>();
      IItemType.IItemTypeInternal vType = (IItemType.IItemTypeInternal)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IItemType.IItemTypeInternal.class},
          (p, m, a) -> m.getName().equals("setModule") ? vModules.put((String)a[0], a[1]) : null);
      FacetDownloadLoader vLoader = new FacetDownloadLoader();
      vLoader.setObjectType(vType);
      SAXParserFactory vF = SAXParserFactory.newInstance();
      vF.setNamespaceAware(true);
      XMLReader vReader = vF.newSAXParser().getXMLReader();
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<module code='download' locationXPath='concat(/it/@x:base, /it/sc:loc)' xpathNs=\"xmlns:x='urn:x'\"/>")));
      IFacet vFacet = (IFacet)vModules.get("download");

      // an item (its DOM) whose location names a file on a server of localhost
      Document vDom = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
          "<it xmlns:sc='http://www.utc.fr/ics/scenari/v3/core' xmlns:x='urn:x' x:base='http://localhost:" + vHttp.getAddress().getPort() + "'><sc:loc>/files/a.bin</sc:loc></it>")));
      // The repository proxy answers getUniverse with the universe of the running "main" exec
      // frame.
      IRepository vRepos = obj(IRepository.class, Map.of("getUniverse", ExecFrameHttpServlet.getExecFrame("main").getUniverse()));
      IHWorkspace vWsp = obj(IHWorkspace.class, Map.of("hGetRepository", vRepos));
      IWspSrc vItem = obj(IWspSrc.class, Map.of("getAspect", vDom, "getWorkspace", vWsp));

      // Without outType the facet gives the fetched body; FILENAME gives the name from
      // Content-Disposition; any other outType gives null.
      assertEquals("got /files/a.bin", read(vFacet.getFacet(vItem, null, HTransformParams.hNewParamsTransformByQueryString("transform=facet", "UTF-8"))));
      assertEquals("given.txt", read(vFacet.getFacet(vItem, null, HTransformParams.hNewParamsTransformByQueryString("transform=facet&outType=FILENAME", "UTF-8"))));
      // another outType gives nothing
      assertNull(vFacet.getFacet(vItem, null, HTransformParams.hNewParamsTransformByQueryString("transform=facet&outType=OTHER", "UTF-8")));
    } finally {
      vHttp.stop(0);
    }
  }

  /** An item whose type (pack downloadLinkPack) has a FacetDownload as content facet, read through dav: what its href locates. */
  @Test
  void itemOfADownloadTypeReadThroughDavGivesWhatItLocates() throws Exception {
    HttpServer vHttp = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vHttp.createContext("/downloadLink/", vEx -> {
      byte[] vBody = ("got " + vEx.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      vEx.sendResponseHeaders(200, vBody.length);
      vEx.getResponseBody().write(vBody);
      vEx.close();
    });
    vHttp.start();
    // The nanoTime suffix makes a fresh pack id, which packZip puts in place of ${idPack}.
    String vPack = "downloadLink" + System.nanoTime();
    String[] vResp = send("POST", "/u/adminPack?cdaction=InstallPack", "application/zip", packZip(FacetDownloadTest.class, "downloadLinkPack", vPack));
    assertEquals("200", vResp[0], vResp[1]);
    try {
      vResp = send("POST", "/u/adminWsp?cdaction=CreateWsp&createParams=" + URLEncoder.encode("(title'downloadLink')", StandardCharsets.UTF_8), "text/xml",
          FacetDownloadTest.class.getResourceAsStream("downloadLinkPack/downloadLinkType/wsptype.xml").readAllBytes());
      Matcher vCode = Pattern.compile("<infoWsp code=\"([^\"]+)\"").matcher(vResp[1]);
      assertTrue(vCode.find(), vResp[1]);
      String vItem = "/u/dav/" + vCode.group(1) + "/a.dllink";
      String vHref = "http://localhost:" + vHttp.getAddress().getPort() + "/downloadLink/a.txt";
      // The PUT stores the link item, whose href points to the local server's /downloadLink/
      // context.
      assertEquals("201", send("PUT", vItem, "text/xml", ("<link href='" + vHref + "'/>").getBytes(StandardCharsets.UTF_8))[0]);
      // Reading the item through dav gives the downloaded body, not the stored link XML.
      assertArrayEquals(new String[]{"200", "got /downloadLink/a.txt"}, get(vItem));
      // the location no longer answers: an error
      vHttp.stop(0);
      assertEquals("500", get(vItem)[0]);
    } finally {
      // The finally block stops the server and uninstalls the pack even when an assertion above
      // failed.
      vHttp.stop(0);
      assertEquals("200", get("/u/adminPack?cdaction=UninstallPack&param=" + vPack)[0]);
    }
  }
}
