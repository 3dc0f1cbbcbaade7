/*
 * Loading two classes with Class.forName runs their static initializers, and nothing else is
 * called to install the functions, so the install step must run before any expression is
 * evaluated. install also parses the one shared document, and eval compiles each expression
 * against it with a prefix resolver rooted at its document element and returns the string value.
 * The XSL test instead runs its own transform through the bundled TransformerFactoryImpl on a
 * separate input.
 */
package com.velvevo.m.co.xpath.dom;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The extension functions installed by HInstallXPathFunctionDom (and the modeling ones), called from XPath and XSL runs. */
class HInstallXPathFunctionDomTest {

  /**
   * Read by every test and never changed: <r> holds two <v> elements with text 2 and 4, the second
   * with id 'x', then a <t> whose text holds both quote kinds.
   */
  static Document sDoc;

  @BeforeAll
  static void install() throws Exception {
    // Both tables together need more places than Xalan 2.1.0 reserves for added functions.
    Class.forName("eu.velvevo.modeling.xpath.InitXPathFunctions");
    Class.forName(HInstallXPathFunctionDom.class.getName());
    sDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader("<r><v>2</v><v id='x'>4</v><t>it's \"q\"</t></r>")));
  }

  /**
   * Each call builds a fresh XPathContext, so no variables or state carry over from one evaluation
   * to the next.
   */
  static String eval(String pExpr) throws Exception {
    PrefixResolverDefault vRes = new PrefixResolverDefault(sDoc.getDocumentElement());
    // str() gives the XPath string value of the result, so a number sum prints as "6", not "6.0",
    // and a node-set gives the text of its first node.
    return new XPath(pExpr, null, vRes, XPath.SELECT).execute(new XPathContext(), sDoc, vRes).str();
  }

  @Test
  void functionsAnswerInXPath() throws Exception {
    assertEquals("6", eval("sum(/r/v)"));
    // The two <v> values, 2 and 4, average to 3.
    assertEquals("3", eval("mean(/r/v, 3)"));
    assertEquals("many", eval("if(count(/r/v) > 1, 'many', 'few')"));
    // Each single or double quote is preceded by a backslash, and the other characters are kept.
    assertEquals("it\\'s \\\"q\\\"", eval("escapeJs(/r/t)"));
    // The path is built with a position on every step, including the root, and ends on the
    // attribute.
    assertEquals("/r[1]/v[2]/@id", eval("domNode2XPath(/r/v[2]/@id)"));
    assertEquals("a* bc*", eval("addSuffixOnWords('a bc', '*')"));
    // The string argument is evaluated as an expression against the same document: 2 + 5 gives 7.
    assertEquals("7", eval("calculate('/r/v[1] + 5')"));
    assertEquals("fallback", eval("try(fatalError('stop'), 'fallback')"));
    // The first argument selects nothing, so the second is used, and its first node's text is "2".
    assertEquals("2", eval("returnFirst(/r/none, /r/v)"));
  }

  @Test
  void parseXmlReadsTheInternalSubsetAndSkipsTheExternalDtd() throws Exception {
    // the entities declared in the document are expanded; the DTD it names is not fetched
    assertEquals("1xy2", eval("parseXml('<!DOCTYPE a SYSTEM \"a.dtd\" [<!ENTITY e \"xy\">]><a>1&e;2</a>')"));
  }

  @Test
  void functionsAnswerInXsl() throws Exception {
    String vXsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><o><xsl:value-of select=\"escapeXmlText(concat('a&lt;', sum(r/v)))\"/>|<xsl:value-of select='offset(r/t)'/></o>"
        + "</xsl:template></xsl:stylesheet>";
    DOMResult vOut = new DOMResult();
    new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(vXsl)))
        .transform(new StreamSource(new StringReader("<r><v>1</v><v>2</v><t/></r>")), vOut);
    // getTextContent returns the text as stored, so the literal "&lt;" shows that escapeXmlText
    // wrote the entity as characters; 1 + 2 gives the 3 before the bar.
    assertEquals("a&lt;3|3", ((Document) vOut.getNode()).getDocumentElement().getTextContent());
  }

  @Test
  void errorsStopTheRun() {
    // fatalError stops the evaluation with its message; a wrong number of arguments is refused at compile time.
    TransformerException vE = assertThrows(TransformerException.class, () -> eval("fatalError('stop ', 'here')"));
    // The two string arguments are joined, "stop " + "here", in the message of the cause.
    assertTrue(String.valueOf(vE.getCause()).contains("stop here"), String.valueOf(vE.getCause()));
    // if with a single argument fails while the expression is compiled, before any evaluation.
    assertThrows(TransformerException.class, () -> eval("if(true())"));
  }
}
