package com.velvevo.m.co.xpath.dtm;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Fonction XPath de protection d'une chaîne pour javascript.
 * <br>
 * Cette fonction convertit les caractères spéciaux contenu dans la chaîne passée en paramètre de façon à ce que celle-ci rencontre les éventuels 
 * contraintes de délimiteurs ("\"" et "\'") ou de caractères interdits ("\\", "\n","\t").<br>
 * Le texte codé pourra être inclu dans des chaînes avec délimiteur.<br>
 * 
 */
public class ZXPathChaineProtegeJs extends ZXPath {

  protected Expression fArg = null;

  private static final long serialVersionUID = 4136848428030164356L;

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
    // The argument is converted with wGetAsString before escaping.
    String vString = wGetAsString(pCtx, vXArg);
    // Pre-sizes the buffer with 10% slack plus 5 for the escape backslashes.
    StringBuffer vBuf = new StringBuffer((int) (vString.length() * 1.1 + 5));
    for (int i = 0; i < vString.length(); i++) {
      char vCar = vString.charAt(i);
      switch (vCar) {
        case '\\':
          vBuf.append("\\\\");
          break;
        case '\'':
          vBuf.append("\\\'");
          break;
        case '\"':
          vBuf.append("\\\"");
          break;
        // Carriage returns are dropped, so a CRLF pair becomes the escaped LF alone.
        case '\r':
          break;
        case '\t':
          // Tab is escaped as a backslash followed by the literal character; a newline is written
          // as the two characters backslash and n below.
          vBuf.append("\\\t");
          break;
        case '\n':
          vBuf.append("\\n");
          break;
        default:
          vBuf.append(vCar);
      }
    }
    return new XString(vBuf.toString());
  }
}
