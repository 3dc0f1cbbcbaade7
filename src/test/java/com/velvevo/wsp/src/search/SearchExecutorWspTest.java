package com.velvevo.wsp.src.search;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchExecutor;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Search requests over workspaces of the started program (folders "reposFs", database "repos"): their executors join the default one. */
class SearchExecutorWspTest extends WebAppTestBase {

  static String sCode = "job21w" + System.nanoTime();

  /** CreateWsp through adminWsp/adminWspFs; returns the code the provider gave the workspace. */
  static String createWsp(String pSvc, String pCode) throws Exception {
    String vParams = URLEncoder.encode("(title'" + pCode + "'code'" + pCode + "')", "UTF-8");
    String[] vResp = send("POST", "/u/" + pSvc + "?cdaction=CreateWsp&createParams=" + vParams, "text/xml",
        "<wspType key=\"test\" lang=\"fr\" version=\"1.0\" title=\"T\"/>".getBytes(StandardCharsets.UTF_8));
    assertEquals("200", vResp[0], vResp[1]);
    String vAnswer = vResp[1];
    assertTrue(vAnswer.contains("status=\"ok\""), vAnswer);
    return vAnswer.replaceFirst("(?s).*<infoWsp code=\"([^\"]*)\".*", "$1");
  }

  static IWspSrc root(String pRepos, String pCode) throws Exception {
    IRepositoryHandler vRepos = (IRepositoryHandler) HUniversMgr.hGetUnivers("main").getService(pRepos);
    return vRepos.getRepository().getWsp(pCode, true).findNodeByUri("");
  }

  @BeforeAll
  static void fillWorkspace() throws Exception {
    createWsp("adminWspFs", sCode);
    Path vSrc = Path.of("target/data/reposFs/wsp", sCode, "sources");
    Files.createDirectories(vSrc.resolve("sub"));
    Files.writeString(vSrc.resolve("a.xml"), "<a>hello</a>");
    Files.writeString(vSrc.resolve("b.txt"), "b");
    Files.writeString(vSrc.resolve("sub/c.xml"), "<c/>");
  }

  static String enc(String pReq) throws Exception {
    return URLEncoder.encode("<request><where>" + pReq + "</where></request>", "UTF-8");
  }

  /** Uris of the rows, sorted. */
  static List<String> search(String pWhere) throws Exception {
    return search(root("reposFs", sCode), pWhere);
  }

  static List<String> search(IWspSrc pRoot, String pWhere) throws Exception {
    ISearchRequestCompiled vReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader("<request><where>" + pWhere
        + "</where></request>")), pRoot);
    List<String> vRows = new ArrayList<>();
    for (Iterator<ISearchResultRow> vIt = vReq.executeSearch(vReq.newContext()); vIt.hasNext();) vRows.add(vIt.next().getRowUri());
    Collections.sort(vRows);
    return vRows;
  }

  @Test
  void wspSrcTakesARequestWithWorkspaceExpressions() throws Exception {
    String vGet = "/u/wspSrcFs?cdaction=GetSrc&param=" + sCode + "&refUri=/a.xml&format=itemNetJson&maxDepth=2&itemTargeted=";
    String[] vResp = get(vGet + enc("<exp type='ItemSrcType' srcTypes='12'/><exp type='RegexpUri' regexp='.*\\.xml'/>"));
    assertEquals("200", vResp[0], vResp[1]);
    assertTrue(vResp[1].startsWith("{\"src\""), vResp[1]);
    assertEquals("500", get(vGet + enc("<exp type='NoSuchExp'/>"))[0]);
  }

  @Test
  void workspaceAndDefaultExpressionsCombine() throws Exception {
    String vItems = "<exp type='ItemSrcType' srcTypes='12'/>", vSub = "<exp type='RegexpUri' regexp='/sub.*'/>";
    assertEquals(List.of("/sub/c.xml"), search(vItems + vSub));
    assertEquals(List.of("/sub"), search("<and>" + vSub + "<not>" + vItems + "</not></and>"));
    assertEquals(List.of("/a.xml", "/b.txt", "/sub", "/sub/c.xml"), search("<or>" + vSub + "<and>" + vItems + "<exp type='RegexpUri' regexp='/[a-z].*'/></and></or>"));
  }

  @Test
  void linkExpressionsRunInTheWorkspace() throws Exception {
    assertEquals(List.of("/a.xml"), search("<exp type='LinkDesc' path='/a.xml'/>"));
    assertEquals(List.of(), search("<exp type='LinkChildren' path='/a.xml'/>"));
  }

  @Test
  void databaseWorkspaceAddsTheDatabaseExecutorAndItsExpressions() throws Exception {
    String vCode = createWsp("adminWsp", "job21o" + System.nanoTime());
    assertEquals("200", send("POST", "/u/wspSrc?cdaction=PutSrc&param=" + vCode + "&refUri=/job21o.xml", "text/xml",
        "<a/>".getBytes(StandardCharsets.UTF_8))[0]);
    IDbDriver vDriver = DbDriverProvider.getDbDriver("repos");
    vDriver.openThreadLocalDatabase();
    try {
      IWspSrc vRoot = root("repos", vCode);
      List<String> vExecs = new ArrayList<>();
      for (ISearchExecutor vExec : SrcFeatureSearch.listExecutors(vRoot)) vExecs.add(vExec.getClass().getSimpleName());
      assertEquals(List.of("DefaultExecutor", "SearchExecutorWsp", "SearchExecutorItem", "SearchExecutorOdb"), vExecs);
      IUser vUser = HUniversMgr.hGetUnivers("main").getUserMgr().getUser("anonymous");
      vRoot.findNodeByUri("/job21o.xml").getAspect(IRespAspect.TYPE).updateInvolvedUser(vUser, new String[] { "job21owner" }, null);
      assertEquals(List.of("/job21o.xml"), search(vRoot, "<exp type='Responsibilities' users='anonymous' responsibilities='job21owner'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='Responsibilities' users='job21other' responsibilities='job21owner'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='TasksAll'/>"));
      assertEquals(List.of(), search(vRoot, "<exp type='TasksByUsers' users='anonymous'/>"));
    } finally {
      vDriver.closeThreadLocalDatabase();
    }
  }
}
