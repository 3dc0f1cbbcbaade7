/*
 * Implements a one-argument XPath function that evaluates its argument as a string, trims it, and
 * parses it as namespace-aware XML. It returns the parsed document node as a node set. setArg must
 * store the argument expression before canTraverseOutsideSubtree, fixupVariables or xExecute run,
 * because each of them dereferences fArg. Parse or model-building failures are caught: a warning
 * is published when the trace is active, and the function yields null.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.xsldtm.xml.dtm.DTM;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNodeSet;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class ZXPathParseXml extends ZXPath {
  protected Expression fArg = null;
  /**
   * Trace channel registered under this class name. It is tested with hIsActive before publishing,
   * so the warning text is built only when tracing is on.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathParseXml.class.getName());

  private static final long serialVersionUID = -2056144456043594452L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArg.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArg = arg;
    } else
      throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The argument is evaluated outside the try block, so exceptions from it reach the caller.
    // Trimming removes leading whitespace, because XML does not allow any before an XML
    // declaration.
    String vStringToParse = wGetAsString(xctxt, fArg.execute(xctxt)).trim();
    try {
      // The string comes from data: neither an external DTD nor external entities are read.
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(true);
      vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXSource vSource = new SAXSource(vFactory.newSAXParser().getXMLReader(), new InputSource(new StringReader(vStringToParse)));
      // Asks the context for a document model over the parsed source. Its document node is wrapped
      // in an XNodeSet, so the caller receives a set that holds that one node.
      DTM vResult = xctxt.getDTM(vSource, true, null, false, false);
      return new XNodeSet(vResult.getDocument(), xctxt);
    } catch (Exception e) {
      if (sTrace.hIsActive()) sTrace.hPublishWarning("Echec au parsing de la chaine string : "+vStringToParse ); //NOI18N
    }
    // Reached only when parsing or model building threw. The caller then gets null, not an empty
    // node set.
    return null;
  }
}
