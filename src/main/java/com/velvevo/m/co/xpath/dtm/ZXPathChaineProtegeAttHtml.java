package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction XPath de protection d'une chaîne pour un attribut html.
 * <br>
 * Cette fonction convertit les caractères html en entités html de façon à ce que ceux-ci ne soient pas interprétés comme des balises html.<br>
 * Le texte codé pourra être inclu dans des chaînes sans delimiteur (i.e. la valeur d'un attribut).<br>
 * 
 */
public class ZXPathChaineProtegeAttHtml extends ZXPath {

  protected Expression fArg = null;

  private static final long serialVersionUID = 1339390657805231861L;

  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Takes exactly one argument, the string to encode.
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArg.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXArg = fArg.execute(pCtx);
    // wGetAsString turns the argument, whatever its XPath type, into the text to encode.
    String vString = wGetAsString(pCtx, vXArg);
    // Buffer sized 10% over the input plus 5 chars to absorb entity expansion without regrowing in
    // common cases.
    StringBuffer vBuf = new StringBuffer((int) (vString.length() * 1.1 + 5));
    // Output is meant for an attribute value written without surrounding delimiters.
    HEncodingXml.hWriteAttributHtmlValue(vBuf, vString);
    return new XString(vBuf.toString());
  }
}
