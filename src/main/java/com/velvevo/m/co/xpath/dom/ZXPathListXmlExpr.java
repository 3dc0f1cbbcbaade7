/*
 * Builds a "<liste><item>…</item></liste>" string. For each node of the first argument, the second
 * expression is evaluated with that node as the current node, and the escaped text result becomes
 * one item. A first argument that is not a node-set yields "<liste></liste>". Example: nodes
 * holding "1" and "2" with expression "." give "<liste><item>1</item><item>2</item></liste>".
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Retourne une liste codee dans des item SML, pour une construction via une feuille xsl, évaluée sur le contexte de chaque node de la liste donné
 * <UL>
 * <LI>Param 1 : Nodeset
 * <LI>Param 2 : Expression à évaluer
 * </UL>
 */
public class ZXPathListXmlExpr   extends ZXPath {
  /**
   * sTrace pour cette classe.
   */
  static public HTrace sTrace = HTraceMgr.hRegister(ZXPathListXmlExpr.class.getName());

  
  /**
   * Param 1 : Nodeset
   */
  protected Expression fArgList = null;

  /**
   * Param 2 : Expression à évaluer
   */
  protected Expression fArgExpr = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    } else if (1 == pArgNum) {
        fArgExpr = pArg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  public XObject xExecute(XPathContext pXPathCtx) throws Exception {
    XString vResult = null;
    // The builder is borrowed from HPoolBuffer and handed back at the end. That is why the result
    // is copied with substring before it is freed.
    StringBuilder vBuf = HPoolBuffer.get().hGetStringBuilder();
    vBuf.append("<liste>");
    
    XObject vList = fArgList.execute(pXPathCtx);
    if (vList.getType() == XObject.CLASS_NODESET) {
      NodeIterator vIt = ((XNodeSet) vList).nodeset();
      for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
          vBuf.append("<item>");
          // The push and pop bracket the evaluation, so relative paths in the expression resolve
          // from this node. The caller's current node is restored for the next iteration.
          pXPathCtx.pushCurrentNode(vNode);
          String vStr = fArgExpr.execute(pXPathCtx).str();
          // The text is written escaped so it cannot break the item markup.
          // ZXPathListXml.parseList reads items back as raw text, without unescaping.
          HEncodingXml.hWriteTextValue(vBuf, vStr);
          pXPathCtx.popCurrentNode();
          vBuf.append("</item>");
      }
      // The iterator is detached once the walk is finished.
      vIt.detach();
    }
    vBuf.append("</liste>");
    vResult = new XString(vBuf.substring(0));
    // The debug message is only built when tracing is active.
    if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath List = '" + vResult + "'.");
    HPoolBuffer.get().hFreeStringBuilder(vBuf);
    return vResult;
  }
}
