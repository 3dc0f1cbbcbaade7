/*
 * Parses the text of its one argument as an XML document and returns that document's root as a
 * node set. setArg stores the argument expression, fixupVariables passes variable resolution down
 * to it, and xExecute evaluates it. xExecute then turns the result into a trimmed string, parses
 * it with a namespace-aware SAX reader and loads it into a DTM held by the XPath context. A failed
 * parse returns null, with a warning published when tracing is active.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.xml.sax.InputSource;

public class ZXPathParseXml extends ZXPath {

  /**
   * Set by setArg for index 0 and null until then, so the other methods need setArg to have run
   * first.
   */
  protected Expression fArg = null;

  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArg.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else
        throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The trim is needed because a parser rejects anything, even spaces, placed before an XML
    // declaration.
    String vStringToParse = wGetAsString(pCtx, fArg.execute(pCtx)).trim();
    try {
      // The string comes from data: neither an external DTD nor external entities are read.
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(true);
      vFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXSource vSource = new SAXSource(vFactory.newSAXParser().getXMLReader(), new InputSource(new StringReader(vStringToParse)));
      // unique=true requests a fresh DTM, null means no whitespace filter, and with incremental
      // building off the whole string is parsed here.
      DTM vResult = pCtx.getDTM(vSource, true, null, false, false);
      return new XNodeSet(vResult.getDocument(), pCtx);
    } catch (Exception e) {
      // Any parsing or DTM error ends up here, and the method then returns null rather than an
      // empty node set.
      if (sTrace.hIsActive())
        sTrace.hPublishWarning("Echec au parsing de la chaine string : "+vStringToParse);
    }
    return null;
  }

  /**
   * static non serializable
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathParseXml.class.getName());

  private static final long serialVersionUID = -2056144456043594452L;
}
