package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parse une chaine XML et retourne son document (ensemble d'un noeud) ; null si la chaine n'est pas du XML bien formé.
 * <UL><LI>Param 1 : chaine XML</UL>
 */
public class ZXPathParseXml extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[1];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 1) throw new WrongNumberArgsException("1");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vStringToParse = wGetAsString(pCtx, xArg(pCtx, 0)).trim();
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      Document vDoc = vFactory.newDocumentBuilder().parse(new InputSource(new StringReader(vStringToParse)));
      return new XNodeSet(vDoc);
    } catch (Exception e) {
      LogMgr.publishTrace("Echec au parsing de la chaine : " + vStringToParse);
    }
    return null;
  }
}
