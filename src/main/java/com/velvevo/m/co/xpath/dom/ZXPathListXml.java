package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xpath.DOMHelper;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Retourne une liste codee dans des item SML, pour une construction via une feuille xsl
 * <UL>
 * <LI>Param 1 : Nodeset
 * <LI>Param 2 : Prefixe ajoute a chaque item
 * <LI>Param 3 : Suffixe ajoute a chaque item
 * </UL>
 */
public class ZXPathListXml   extends ZXPath {

  /**
   * sTrace pour cette classe.
   */
  static public HTrace sTrace = HTraceMgr.hRegister(ZXPathListXml.class.getName());

	/**
	 * Appends the raw text between each "<item>" and "</item>", in order, without unescaping.
	 * Example: "<liste><item>a</item><item>b</item></liste>" adds "a" and "b". A missing "<item>"
	 * gives -1 + 6 = 5, which fails the test below; an empty item is added as an empty string.
	 */
	static public void parseList(String pXmlList, List pListToAppend) {
		int vBegin = pXmlList.indexOf("<item>") + 6;
		int vEnd = pXmlList.indexOf("</item>", (vBegin > 0 ? vBegin : 0));
		while ((vBegin >= 6) && (vEnd >= vBegin)) {
			pListToAppend.add(pXmlList.substring(vBegin, vEnd));
			vBegin = pXmlList.indexOf("<item>", vEnd + 6) + 6;
			vEnd = pXmlList.indexOf("</item>", (vBegin > 0 ? vBegin : 0));
		}
	}

  
  /**
   * Param 1 : Nodeset
   */
  protected Expression fArgList = null;

  /**
   * Param 2 : Prefixe ajoute a chaque item
   */
  protected Expression fArgPrefix = null;

  /**
   * Param 3 : Suffixe ajoute a chaque item
   */
  protected Expression fArgSuffix = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts 1 to 3 arguments: the nodeset, then an optional prefix and suffix.
    if (!(pArgNum != 0 && pArgNum <= 3)) {
      throw new WrongNumberArgsException("1, 2 or 3");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    } else if (1 == pArgNum) {
        fArgPrefix = pArg;
    } else if (2 == pArgNum) {
        fArgSuffix = pArg;
    } else {
      throw new WrongNumberArgsException("1, 2 or 3");
    }
  }

  public XObject xExecute(XPathContext pXPathCtx) throws Exception {
    XString vResult = null;
    String vContentNode = null;
    // The builder is pooled: its content is copied before it is handed back with
    // hFreeStringBuilder.
    StringBuilder vBuf = HPoolBuffer.get().hGetStringBuilder();
    vBuf.append("<liste>");
    
    String vPrefix = "";
    if (fArgPrefix != null) vPrefix = fArgPrefix.execute(pXPathCtx).str();
    
    String vSuffix = "";
    if (fArgSuffix != null) vSuffix = fArgSuffix.execute(pXPathCtx).str();
    
    XObject vList = fArgList.execute(pXPathCtx);
    // A non-nodeset argument gives "<liste></liste>".
    if (vList.getType() == XObject.CLASS_NODESET) {
      NodeIterator vIt = ((XNodeSet) vList).nodeset();
      for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
        // Nodes with no data produce no item.
        vContentNode = DOMHelper.getNodeData(vNode);
        if (vContentNode != null) {
          vBuf.append("<item>");
          // Prefix, value and suffix are escaped as text, so no item content can contain a literal
          // "</item>" that parseList would split on.
          HEncodingXml.hWriteTextValue(vBuf, vPrefix);
          HEncodingXml.hWriteTextValue(vBuf, vContentNode);
          HEncodingXml.hWriteTextValue(vBuf, vSuffix);
          vBuf.append("</item>");
        }
      }
      // Releases the iterator once the whole nodeset has been read.
      vIt.detach();
    }
    vBuf.append("</liste>");
    vResult = new XString(vBuf.substring(0));
    if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath List = '" + vResult + "'.");
    HPoolBuffer.get().hFreeStringBuilder(vBuf);
    return vResult;
  }
}
