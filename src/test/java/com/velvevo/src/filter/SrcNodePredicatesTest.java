/*
 * Loads source-node predicates from a one-entry extension-points XML, with the formula passed as
 * the entry's predicate attribute, and matches them against nodes of a temporary file tree. Each
 * call to load parses a fresh ExtPoints. The entry's type attribute names the loader class that
 * turns the formula into a predicate. The tests cover the and, or and not operators, field
 * matching, the lenient flag for a missing field, and parse failures.
 */
package com.velvevo.src.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.extpoints.ExtPointsSaxHandler;
import eu.velvevo.commons.util.collections.IPredicate;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Source-node predicates (Kotlin) loaded by class name from an extension-points XML. */
class SrcNodePredicatesTest {

  @TempDir
  Path fDir;

  @SuppressWarnings("unchecked")
  static IPredicate<ISrcNode> load(String pFormula) throws Exception {
    // The formula sits in a double-quoted attribute, so it can use single-quoted strings. An
    // ampersand must be written as &amp; by the caller.
    String vXml = "<extPoints><entryList listCode='filters' entryCode='f' type='com.velvevo.src.filter.SrcNodePredicateLoader' predicate=\""
        + pFormula + "\"/></extPoints>";
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    ExtPoints vExtPoints = new ExtPoints(true);
    new ExtPointsSaxHandler(vExtPoints).initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(vXml)));
    // The entry registered under list "filters" and code "f" is the predicate the loader built
    // from the formula.
    return (IPredicate<ISrcNode>) vExtPoints.getEntryList("filters", "f");
  }

  @Test
  void predicatesKeepAndDropNodes() throws Exception {
    Files.createDirectories(fDir.resolve("sub"));
    Files.writeString(fDir.resolve("a.xml"), "<a/>");
    Files.writeString(fDir.resolve("b.txt"), "b");
    ISrcNode vRoot = FsBasicFactory.newNodeFromPath(fDir.toString());
    ISrcNode vXml = vRoot.findNodeByUri("/a.xml"), vTxt = vRoot.findNodeByUri("/b.txt"), vSub = vRoot.findNodeByUri("/sub");
    // The ampersand means and: the node must be a file and its srcUri must match the regexp.
    IPredicate<ISrcNode> vXmlFiles = load("isFile &amp; srcUriMatch('.*\\.xml')");
    assertTrue(vXmlFiles.match(vXml));
    assertFalse(vXmlFiles.match(vTxt));
    // The pipe means or: a folder passes, and so does any node whose srcContentName field starts
    // with "b.".
    IPredicate<ISrcNode> vFolderOrB = load("isFolder | srcFieldMatch('srcContentName', 'b\\..*')");
    assertTrue(vFolderOrB.match(vSub));
    assertTrue(vFolderOrB.match(vTxt));
    assertFalse(vFolderOrB.match(vXml));
    // With the third argument true, a field the node lacks counts as a match.
    assertTrue(load("srcFieldMatch('noSuchField', 'x', true)").match(vXml));
    assertFalse(load("!isFile").match(vXml));
    // An unknown predicate name inside the formula fails the whole parse with a SAXException.
    assertThrows(SAXException.class, () -> load("isFile | noSuchPredicate"));
  }
}
