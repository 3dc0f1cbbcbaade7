/*
 * Compares two fixed XML documents with DiffEngine and checks the human-readable differences. diff
 * parses both into DOM, builds the base and candidate trees with whitespace-only text skipped and
 * one context popped from the engine, and maps each difference to its text. configured feeds a
 * diffConfig XML to a fresh engine through DiffConfigSaxHandler, so its analyzers are set before
 * diffing.
 */
package eu.velvevo.diff.bcd.engine;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.SkipWhiteSpaces;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class DiffEngineTest {

  /**
   * The indentation in BASE is dropped by SkipWhiteSpaces, so the only changes against CAND are
   * attribute a, the text of t, the removed x and the added z.
   */
  static final String BASE = "<r a='1'>\n <t>hello world</t>\n <x/>\n <y>k</y>\n</r>";
  static final String CAND = "<r a='2'><t>hello there world</t><y>k</y><z/></r>";

  static List<String> diff(DiffEngine pEngine) throws Exception {
    DocumentBuilderFactory vF = DocumentBuilderFactory.newInstance();
    vF.setNamespaceAware(true);
    // One context serves both tree builders and computeDifferences.
    IDiffContext vCtx = pEngine.popContext();
    DiffTreeFactory vTrees = DiffTreeFactory.get();
    List<IDifference> vDiffs = pEngine.computeDifferences(
        vTrees.buildBNodeFromDom(vF.newDocumentBuilder().parse(new InputSource(new StringReader(BASE))), SkipWhiteSpaces.SINGLETON, vCtx),
        vTrees.buildCNodeFromDom(vF.newDocumentBuilder().parse(new InputSource(new StringReader(CAND))), SkipWhiteSpaces.SINGLETON, vCtx), vCtx);
    return vDiffs.stream().map(IDifference::toHumanReadable).collect(Collectors.toList());
  }

  static DiffEngine configured(String pConfig) throws Exception {
    DiffEngine vEngine = new DiffEngine();
    SAXParserFactory vF = SAXParserFactory.newInstance();
    vF.setNamespaceAware(true);
    XMLReader vReader = vF.newSAXParser().getXMLReader();
    new DiffConfigSaxHandler(vEngine).initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(new StringReader(pConfig)));
    return vEngine;
  }

  @Test
  void defaultAnalyzersFindEveryKindOfChange() throws Exception {
    // The four differences come in this order: the attribute, the removed x, the added z, then the
    // text of t.
    assertEquals(List.of("UpdateAttr : /r : Changed : a='1' -> a='2'", "RemoveNode : /r/x", "AddNode : from /r/z to /r>3",
        "UpdateValue : /r/t/#text : #text(hello world) -> #text(hello there world)"), diff(new DiffEngine()));
  }

  @Test
  void diffConfigSetsTheAnalyzerOfAChildAndAnUnknownAnalyzerFallsBackToTheDefault() throws Exception {
    List<String> vDelta = diff(configured("<diffConfig><contextAnalyzers><elt name='r'><eltChild name='t'>"
        + "<text analyzer='eu.velvevo.diff.bcd.analyzer.TextAnalyzer' useDiffDelta='true'/></eltChild></elt></contextAnalyzers></diffConfig>"));
    // Index 3 is the text difference; the TextAnalyzer with useDiffDelta set for t turns it into a
    // delta that marks only the inserted "there ".
    assertEquals("UpdateValueDelta : /r/t/#text : hello [+[there ]+]world", vDelta.get(3));

    List<String> vUnknown = diff(configured("<diffConfig><contextAnalyzers>"
        + "<text analyzer='no.such.Analyzer' useDiffDelta='true'/></contextAnalyzers></diffConfig>"));
    // An analyzer class that cannot be found gives the same output as the default engine, instead
    // of making the configuration fail.
    assertEquals(diff(new DiffEngine()), vUnknown);
  }
}
