/*
 * Builds transform params from a query string naming codeParser, asks the transformer manager for
 * the matching transformer, runs it into a StringBuilder and compares the markup it writes, line
 * by line, for two languages and output formats.
 */
package eu.velvevo.transform.codeparser;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;

import eu.velvevo.core.execframe.httpservlet.servlets.WebAppTestBase;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

/** The "codeParser" of the started program's initApp highlights code with CodeMirror modes in a javascript engine. */
class TransformerCodeParserTest extends WebAppTestBase {

  static String parse(String pQuery, String pCode) throws Exception {
    // The code goes in as the URL-encoded content parameter, since the params are parsed from a
    // query string where its spaces, newlines and quotes would otherwise break it.
    HTransformParams vParams = HTransformParams.hNewParamsTransformByQueryString("transform=codeParser&" + pQuery + "&content=" + URLEncoder.encode(pCode, "UTF-8"), "UTF-8");
    StringBuilder vOut = new StringBuilder();
    HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vParams).hTransform(null, vOut, vParams);
    return vOut.toString();
  }

  @Test
  void codeIsHighlightedLineByLine() throws Exception {
    // The ping comes first so the web app, and with it the transformers of its initApp, is started
    // before the manager is asked.
    assertEquals("200", get("/u/ping?cdaction=Ping")[0]);
    assertEquals("<code type=\"text/x-java\"><ln><type>int</type> <variable>x</variable> <operator>=</operator> <number>1</number>; <comment>// c</comment></ln>"
        + "<ln><keyword>return</keyword> <string>&quot;s&quot;</string>;</ln></code>", parse("srcMimeType=text/x-java", "int x = 1; // c\nreturn \"s\";"));
    // maxLines=1 keeps only "def f():" and drops the indented second line, while cmHtmlLineNo adds
    // a line-number div before each line.
    assertEquals("<div class=\"CodeMirror-static cm-s-default\" data-lang=\"text/x-python\"><div class=\"CodeMirror-code\"><div class=\"CodeMirror-line\">"
        + "<div class=\"CodeMirror-linenumber\">1</div><pre><span class=\"cm-keyword\">def</span> <span class=\"cm-def\">f</span>():</pre></div></div></div>",
        parse("srcMimeType=text/x-python&outputFormat=cmHtmlLineNo&maxLines=1", "def f():\n  pass"));
  }

  @Test
  void parserOptionsThatAreNoJsonAreRefused() {
    // %7B decodes to "{", so parserOptions is "{bad", which isn't JSON and makes the transform
    // throw.
    assertThrows(Exception.class, () -> parse("srcMimeType=text/x-java&parserOptions=%7Bbad", "int x;"));
  }
}
