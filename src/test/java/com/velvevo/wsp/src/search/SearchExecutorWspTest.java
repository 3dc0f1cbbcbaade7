/*
 * Runs against the started web application. It creates workspaces over HTTP, fills them with files
 * and an item type whose items link other paths, then runs search requests. Requests go through
 * the wspSrc GetSrc entry, and also directly through SrcFeatureSearch on the workspace root. The
 * before-all step must activate full item loading before the link expressions can see the links.
 * The last test uses a database-backed workspace and must open a thread-local database around its
 * direct calls.
 */
package com.velvevo.wsp.src.search;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.*;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Search requests over workspaces of the started program (reposFs, repos): wspSrc's request entry, the workspace executors. */
class SearchExecutorWspTest extends WebAppTestBase {

  /**
   * A nanoTime suffix gives each run a workspace code not used by earlier runs.
   */
  static String sCode = "search" + System.nanoTime();

  static String[] put(String pSvc, String pWsp, String pUri, String pContent) throws Exception {
    // send returns the HTTP status in element 0 and the body in element 1, which the callers
    // check.
    return send("POST", "/u/" + pSvc + "?cdaction=PutSrc&param=" + pWsp + "&refUri=" + pUri, "text/xml", pContent.getBytes(UTF_8));
  }

  /** CreateWsp through adminWsp/adminWspFs; returns the code the provider gave the workspace. */
  static String createWsp(String pSvc, String pCode) throws Exception {
    // The title and code are passed in the createParams form (title'…'code'…'), URL-encoded. The
    // body names the workspace type.
    String[] vResp = send("POST", "/u/" + pSvc + "?cdaction=CreateWsp&createParams=" + URLEncoder.encode("(title'" + pCode + "'code'" + pCode + "')", UTF_8),
        "text/xml", "<wspType key='test' lang='fr' version='1.0' title='T'/>".getBytes(UTF_8));
    assertTrue(vResp[1].contains("status=\"ok\""), vResp[1]);
    // The provider may give the workspace a different code, so the code is read from the infoWsp
    // answer.
    return vResp[1].replaceFirst("(?s).*<infoWsp code=\"([^\"]*)\".*", "$1");
  }

  static IWspSrc root(String pRepos, String pCode) throws Exception {
    IRepositoryHandler vRepos = (IRepositoryHandler) HUniversMgr.hGetUnivers("main").getService(pRepos);
    // The empty URI resolves to the workspace root node.
    return vRepos.getRepository().getWsp(pCode, true).findNodeByUri("");
  }

  /**
   * A folder workspace whose item type /t/net.ss.xml reads no stream (unkonwnStream): the href/src/refUri paths of its items
   * *.net become links; /n.net links a.xml, sub/c.xml (href) and b.txt (refUri).
   */
  @BeforeAll
  static void fillWorkspace() throws Exception {
    createWsp("adminWspFs", sCode);
    String[] vFiles = { "/t/net.ss.xml", "<itemType><bdp classSignature='net'><enregistrement codeModule='save'/><identification codeModule='identif'/>"
        + "</bdp><module type='com.velvevo.m.bdp.module.save.HModuleSaveLoader' code='save' unkonwnStream='true'/>"
        + "<module type='com.velvevo.m.bdp.module.identif.HModuleIdentifLoader' code='identif' namePattern='.*\\.net'/></itemType>",
        "/a.xml", "<a>hello</a>", "/b.txt", "b", "/sub/c.xml", "<c/>", "/n.net",
        "<n><l href='a.xml'/><l href='sub/c.xml'/><l refUri='/b.txt'/><l href='none.xml'/></n>" };
    // vFiles holds path and content pairs, so the loop steps by two. The item type is written
    // first, so the files after it are read with it.
    for (int i = 0; i < vFiles.length; i += 2) assertEquals("200", put("wspSrcFs", sCode, vFiles[i], vFiles[i + 1])[0]);
    // all items read and linked: the link expressions see the links into an item too (LinkParents)
    assertEquals("200", get("/u/adminWspFs?cdaction=ActivateModeLoadAllItems&param=" + sCode)[0]);
  }

  /** Uris of the rows, sorted. */
  static List<String> search(String pWhere) throws Exception {
    // The filled workspace is searched through the reposFs repository service.
    return search(root("reposFs", sCode), pWhere);
  }

  static List<String> search(IWspSrc pRoot, String pWhere) throws Exception {
    ISearchRequestCompiled vReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader("<request><where>" + pWhere
        + "</where></request>")), pRoot);
    List<String> vRows = new ArrayList<>();
    // With no select, only the row URIs are kept.
    for (Iterator<ISearchResultRow> vIt = vReq.executeSearch(vReq.newContext()); vIt.hasNext();) vRows.add(vIt.next().getRowUri());
    Collections.sort(vRows);
    return vRows;
  }

  /** wspSrc's request entry (itemTargeted, a request to match): the items linked from /n.net that it selects, as JSON rows. */
  @Test
  void wspSrcReturnsTheLinkedItemsTheRequestSelects() throws Exception {
    // itemTargeted carries a match request, and the itemNetJson answer lists the linked items it
    // selects.
    String vGet = "/u/wspSrcFs?cdaction=GetSrc&param=" + sCode + "&refUri=/n.net&format=itemNetJson&fields=srcUri&itemTargeted=";
    String[] vResp = get(vGet + enc("<exp type='RegexpUri' regexp='.*\\.xml'/>"));
    assertEquals("200", vResp[0], vResp[1]);
    // Of the three targets that exist, only the two .xml ones match. none.xml does not exist, so
    // it is not listed.
    assertEquals(List.of("/a.xml", "/sub/c.xml"), rows(vResp[1]));
    assertEquals(List.of("/b.txt"), rows(get(vGet + enc("<and><exp type='ItemSrcType' srcTypes='12'/><not><exp type='RegexpUri' regexp='.*\\.xml'/></not></and>"))[1]));
    // An unknown expression type makes the entry answer HTTP 500.
    assertEquals("500", get(vGet + enc("<exp type='NoSuchExp'/>"))[0]);
  }

  static String enc(String pExp) {
    return URLEncoder.encode("<request><select resultType='match'/><where>" + pExp + "</where></request>", UTF_8);
  }

  /** srcUri of the "lnks" entries of an itemNetJson answer, sorted. */
  static List<String> rows(String pJson) {
    // Only the text after the first "lnks" key is scanned, so srcUri values before it are not
    // counted.
    return Pattern.compile("\"srcUri\":\"([^\"]*)\"").matcher(pJson.substring(pJson.indexOf("\"lnks\""))).results().map(pRes -> pRes.group(1)).sorted().toList();
  }

  /** executeSearch over the workspace: link expressions (SearchExecutorWsp) and default ones in and/or/not. */
  @Test
  void linkAndDefaultExpressionsCombine() throws Exception {
    String vItems = "<exp type='ItemSrcType' srcTypes='12'/>", vSub = "<exp type='RegexpUri' regexp='/sub.*'/>";
    // /sub is the only /sub node that is not an item under this type term, since /sub/c.xml is an
    // item.
    assertEquals(List.of("/sub"), search("<and>" + vSub + "<not>" + vItems + "</not></and>"));
    // Trace: the and term gives the items /a.xml, /b.txt, /n.net, /sub/c.xml and /t/net.ss.xml,
    // and the or adds the folder /sub. The folder /t matches neither branch.
    assertEquals(List.of("/a.xml", "/b.txt", "/n.net", "/sub", "/sub/c.xml", "/t/net.ss.xml"), search("<or>" + vSub + "<and>" + vItems + "<exp type='RegexpUri' regexp='/[a-z].*'/></and></or>"));
    // All three existing link targets of /n.net are returned.
    assertEquals(List.of("/a.xml", "/b.txt", "/sub/c.xml"), search("<exp type='LinkChildren' path='/n.net'/>"));
    // linkName restricts the results to links from the refUri attribute.
    assertEquals(List.of("/b.txt"), search("<exp type='LinkChildren' path='/n.net' linkName='refUri'/>"));
    // The link name can also come from a function child instead of an attribute, with the same
    // result.
    assertEquals(List.of("/b.txt"), search("<exp type='LinkChildren' path='/n.net'><linkName func='Constant' value='refUri'/></exp>"));
    // LinkDesc includes the starting node /n.net itself, along with its targets.
    assertEquals(List.of("/a.xml", "/b.txt", "/n.net", "/sub/c.xml"), search("<exp type='LinkDesc' path='/n.net'/>"));
    assertEquals(List.of("/n.net"), search("<exp type='LinkParents' path='/sub/c.xml'/>"));
    // A link term and a regexp term side by side act as an and.
    assertEquals(List.of("/sub/c.xml"), search("<exp type='LinkChildren' path='/n.net'/><exp type='RegexpUri' regexp='/sub/.*'/>"));
  }

  @Test
  void databaseWorkspaceAddsTheDatabaseExecutorAndItsExpressions() throws Exception {
    String vCode = createWsp("adminWsp", "resp" + System.nanoTime());
    assertEquals("200", put("wspSrc", vCode, "/resp.xml", "<a/>")[0]);
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    // The direct calls below need the thread-local database, and the finally block closes it even
    // if an assertion fails.
    vDriver.openThreadLocalDatabase();
    try {
      IWspSrc vRoot = root("repos", vCode);
      // The executors are listed in this order: the default one, the workspace one, the item one,
      // then the database one that only this workspace adds.
      assertEquals(List.of("DefaultExecutor", "SearchExecutorWsp", "SearchExecutorItem", "SearchExecutorOdb"),
          SrcFeatureSearch.listExecutors(vRoot).stream().map(pExec -> pExec.getClass().getSimpleName()).toList());
      IUser vUser = HUniversMgr.hGetUnivers("main").getUserMgr().getUser("anonymous");
      // Records anonymous as owner of /resp.xml, which the Responsibilities term then finds.
      vRoot.findNodeByUri("/resp.xml").getAspect(IRespAspect.TYPE).updateInvolvedUser(vUser, new String[] { "owner" }, null);
      assertEquals(List.of("/resp.xml"), search(vRoot, "<exp type='Responsibilities' users='anonymous' responsibilities='owner'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='Responsibilities' users='other' responsibilities='owner'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='TasksAll'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='TasksByUsers' users='anonymous'/>"));
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }
}
