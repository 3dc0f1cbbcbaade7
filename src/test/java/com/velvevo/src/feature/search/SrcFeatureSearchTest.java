/*
 * Builds a small file tree in a temporary folder, wraps it as a source node, and runs XML search
 * requests against it. Each request text is parsed, compiled for a source, and then iterated row
 * by row. The helpers flatten each row into "uri|value|value" strings and sort them, so the
 * assertions do not depend on the order the executor yields rows in. The tests cover where-term
 * logic, date periods, count/max/offset paging, column functions, failures, and extra executors a
 * source can contribute through its search aspect.
 */
package com.velvevo.src.feature.search;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** An XML search request (request/select/column/where) parsed, compiled for a file tree and run. */
class SrcFeatureSearchTest {

  /**
   * JUnit gives each test its own empty folder, and the before-each method rebuilds the tree and
   * root in it, so no test sees another's nodes.
   */
  @TempDir
  Path fDir;
  ISrcServer fRoot;

  @BeforeEach
  void fillTree() throws Exception {
    // The tree below the root holds six nodes: a.xml, b.txt, sub, sub/c.xml, sub/deep and
    // sub/deep/e.txt. The root itself never shows up in the results, which is why the All term
    // counts six.
    Files.createDirectories(fDir.resolve("sub/deep"));
    Files.writeString(fDir.resolve("a.xml"), "<a>hello</a>");
    Files.writeString(fDir.resolve("b.txt"), "b");
    Files.writeString(fDir.resolve("sub/c.xml"), "<c/>");
    Files.writeString(fDir.resolve("sub/deep/e.txt"), "e");
    fRoot = (ISrcServer) FsBasicFactory.newNodeFromPath(fDir.toString());
  }

  /** Rows as "uri|col1|col2...", sorted. */
  List<String> search(ISrcServer pSrc, String pSelect, String pWhere) throws Exception {
    String vXml = "<request>" + pSelect + "<where>" + pWhere + "</where></request>";
    // The request is first parsed from XML into a request object, then compiled against the given
    // source, which picks the executors for its terms.
    ISearchRequestCompiled vReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(vXml)), pSrc);
    List<String> vRows = new ArrayList<>();
    // Each run needs a fresh context from the compiled request, and the rows are read lazily
    // through the iterator.
    for (Iterator<ISearchResultRow> vIt = vReq.executeSearch(vReq.newContext()); vIt.hasNext();) {
      ISearchResultRow vRow = vIt.next();
      StringBuilder vBuf = new StringBuilder(String.valueOf(vRow.getRowUri()));
      // There is one value per selected column, appended in column order. A count request has a
      // null row URI, which prints as "null".
      for (int i = 0; i < vReq.getColumnNames().size(); i++) vBuf.append('|').append(vRow.getColumnValue(i));
      vRows.add(vBuf.toString());
    }
    // Sorting lets the expected lists be written in a fixed order whatever order the executor
    // yields.
    Collections.sort(vRows);
    return vRows;
  }

  /**
   * An empty select gives no columns, so each row is reduced to its bare URI.
   */
  List<String> where(String pWhere) throws Exception {
    return search(fRoot, "<select/>", pWhere);
  }

  @Test
  void requestReturnsTheRowsAndColumnsItSelects() throws Exception {
    assertEquals(List.of("/a.xml|a.xml|k", "/sub/c.xml|c.xml|k"), search(fRoot,
        "<select resultType='entries'/><column name='leaf' func='Uri2LeafName' dataKey='srcUri'/><column name='c' func='Constant' value='k'/>",
        "<exp type='RegexpUri' regexp='.*\\.xml'/>"));
  }

  @Test
  void andOrNotAndSeveralWhereTermsCombine() throws Exception {
    // A .xml term matches /a.xml and /sub/c.xml. The /sub/.* term needs a slash after sub, so it
    // matches /sub/c.xml, /sub/deep and /sub/deep/e.txt, but not /sub itself.
    String vXml = "<exp type='RegexpUri' regexp='.*\\.xml'/>", vSub = "<exp type='RegexpUri' regexp='/sub/.*'/>";
    assertEquals(List.of("/sub/c.xml"), where("<and>" + vXml + vSub + "</and>"));
    // Several terms placed directly in the where element act like an and.
    assertEquals(List.of("/sub/c.xml"), where(vXml + vSub));
    assertEquals(List.of("/a.xml", "/sub/c.xml", "/sub/deep", "/sub/deep/e.txt"), where("<or>" + vXml + vSub + "</or>"));
    // The not term keeps every one of the six nodes that is not .xml: /b.txt, /sub, /sub/deep and
    // /sub/deep/e.txt.
    assertEquals(List.of("/b.txt", "/sub", "/sub/deep", "/sub/deep/e.txt"), where("<not>" + vXml + "</not>"));
    // Trace: the /sub/.* term gives c.xml, deep and deep/e.txt. The not(or) then drops c.xml for
    // its .xml name, which leaves deep and deep/e.txt.
    assertEquals(List.of("/sub/deep", "/sub/deep/e.txt"), where("<and>" + vSub + "<not><or>" + vXml + "<exp type='Path' path='/sub'/></or></not></and>"));
    // RootFolder keeps the nodes below /sub but not /sub itself.
    assertEquals(List.of("/sub/c.xml", "/sub/deep", "/sub/deep/e.txt"), where("<exp type='RootFolder' path='/sub'/>"));
  }

  @Test
  void lastModifWithAPeriodOperatorKeepsTheNodesInThePeriod() throws Exception {
    // The value carries two bounds separated by a space, and the op names the comparison for each
    // bound. The period from 1 up to Long.MAX_VALUE contains all six nodes.
    assertEquals(6, where("<exp type='LastModif' op='lt=.lt' value='1 " + Long.MAX_VALUE + "'/>").size());
    // The nodes were just written, so none has a modification time inside the period from 0 to 1
    // millisecond.
    assertEquals(List.of(), where("<exp type='LastModif' op='lt.lt=' value='0 1'/>"));
  }

  @Test
  void countMaxAndStartOffset() throws Exception {
    assertEquals(List.of("null|6"), search(fRoot, "<select resultType='count'/><column name='n'/>", "<exp type='All'/>"));
    // max caps the count: six matches report 2.
    assertEquals(List.of("null|2"), search(fRoot, "<select resultType='count' max='2'/><column name='n'/>", "<exp type='All'/>"));
    // A start offset of 9 is past all six matches, so the count is 0.
    assertEquals(List.of("null|0"), search(fRoot, "<select resultType='count' startOffset='9'/><column name='n'/>", "<exp type='All'/>"));
    assertEquals(1, search(fRoot, "<select max='1'/>", "<exp type='All'/>").size());
  }

  @Test
  void columnFunctionsComputeTheirValues() throws Exception {
    // XPath reads a.xml's content ("hello"). TranslateStr maps a to A in "/a.xml", giving
    // "/A.xml". The sub-request keeps names with a dot under /sub, which excludes /sub/deep, and
    // joins c.xml and deep/e.txt with ';'.
    assertEquals(List.of("/a.xml|hello|/A.xml|/sub/c.xml;/sub/deep/e.txt"), search(fRoot,
        "<column name='x' func='XPath' xpath='string(/a)'/><column name='t' func='TranslateStr' from='a' to='A' dataKey='srcUri'/>"
            + "<column name='s' func='SubRequest2Csv' rowSep=';'><request><column name='u' dataKey='srcUri'/><where><exp type='RegexpUri' regexp='/sub/.*\\..*'/></where></request></column>",
        "<exp type='RegexpUri' regexp='/a\\.xml'/>"));
  }

  @Test
  void uriDateDataAndJsonFunctionsComputeTheirValues() throws Exception {
    String vRef = "<arg func='Constant' value='/sub/c.xml#f1'/>";
    // Fragment and path split "/sub/c.xml#f1". 86400000 ms is one day after the epoch, so the year
    // is 1970. "../sub/c.xml" resolves from the row /a.xml to /sub/c.xml. The JSON rows are keyed
    // by column name, and Data returns the row's srcUri.
    assertEquals(List.of("/a.xml|f1|/sub/c.xml|1970|/sub/c.xml|[{\"u\":\"/sub/c.xml\"}]|/a.xml"), search(fRoot,
        "<column name='f' func='RefUri2Fragment'>" + vRef + "</column><column name='p' func='RefUri2Path'>" + vRef + "</column>"
            + "<column name='d' func='Long2Date' format='yyyy'><arg func='Constant' value='86400000'/></column>"
            + "<column name='u' func='Path2Uri'><arg func='Constant' value='../sub/c.xml'/></column>"
            + "<column name='j' func='SubRequest2Json'><request><column name='u' dataKey='srcUri'/><where><exp type='RegexpUri' regexp='/sub/.*\\.xml'/></where></request></column>"
            + "<column name='k' func='Data' dataKey='srcUri'/>",
        "<exp type='RegexpUri' regexp='/a\\.xml'/>"));
  }

  @Test
  void unknownTypesAndExpressionsNoExecutorServesFail() {
    // An unknown expression type or an unknown element fails while the XML is parsed.
    assertThrows(SAXException.class, () -> where("<exp type='NoSuchExp'/>"));
    assertThrows(SAXException.class, () -> where("<foo/>"));
    // LinkChildren parses, but for a plain file tree no executor takes it, and the search fails
    // with "No executor found".
    Exception vNoExec = assertThrows(Exception.class, () -> where("<exp type='LinkChildren' path='/a.xml'/>"));
    assertTrue(vNoExec.getMessage().contains("No executor found"), vNoExec.getMessage());
  }

  @Test
  void executorsOfTheSourceAddToTheDefaultOne() throws Exception {
    // The aspect adds one proxy executor. It answers false to any boolean method and null to every
    // other method.
    ISearchAspect vAspect = pList -> pList.add((ISearchExecutor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ISearchExecutor.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
    // This proxy source forwards every call to the real root, except getAspect for the search
    // aspect type, which returns the aspect above.
    ISrcServer vSrc = (ISrcServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ISrcNode.class, ISrcServer.class },
        (p, m, a) -> m.getName().equals("getAspect") && a[0] == ISearchAspect.TYPE ? vAspect : m.invoke(fRoot, a));
    assertEquals(2, SrcFeatureSearch.listExecutors(vSrc).size());
    // Even with the added proxy executor, the request yields only the .txt file outside /sub.
    assertEquals(List.of("/b.txt"), search(vSrc, "<select/>", "<exp type='RegexpUri' regexp='.*\\.txt'/><not><exp type='RootFolder' path='/sub'/></not>"));
  }
}
