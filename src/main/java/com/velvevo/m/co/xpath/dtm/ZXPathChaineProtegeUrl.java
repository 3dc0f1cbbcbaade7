package com.velvevo.m.co.xpath.dtm;

import java.net.URLEncoder;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction XPath de protection d'une chaîne pour une URL.
 * <br>
 * Cette fonction assure que les caractères spéciaux soient codés selon la norme d'encodage des URL (i.e. application/x-www-form-urlencoded).
 * <br>
 * Le texte codé pourra être inclu dans des chaînes avec délimiteur.<br>
 * 
 */
public class ZXPathChaineProtegeUrl extends ZXPath {

  protected Expression fArg = null;

  /**
   * Same serialVersionUID value as ZXPathChaineProtegeAttHtml.
   */
  private static final long serialVersionUID = 1339390657805231861L;

  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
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
    // The argument is converted with wGetAsString before encoding.
    String vString = wGetAsString(pCtx, vXArg);
    String vOut = null;
    // Encodes as ISO-8859-1 in form encoding: spaces become '+', and characters outside that
    // charset are not representable in it.
    vOut = URLEncoder.encode(vString, "iso-8859-1");
    return new XString(vOut);
  }
}
