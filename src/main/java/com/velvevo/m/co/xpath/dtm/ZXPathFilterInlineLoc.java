package com.velvevo.m.co.xpath.dtm;

import java.util.regex.Pattern;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Filtre les marqueurs inline (caractere U+FFFC) de la chaine passee en parametre : chaque marqueur est retire, le texte
 * qui le suit est conserve (sPattern, partage avec la version dom).
 * <UL>
 * <LI>Param 1 : chaine a filtrer
 * </UL>
 */
public class ZXPathFilterInlineLoc extends ZXPath {

  /** Un marqueur et le texte qui le suit jusqu'au marqueur suivant (groupe 1 : le texte conserve). */
  public static final Pattern sPattern = Pattern.compile("\uFFFC([^\uFFFC]*)");

  /**
   * Param 1 : chaine a filtrer
   */
  protected Expression fArg = null;

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly one argument, the string to filter.
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public void fixupVariables(java.util.Vector pVars, int pGlobalsSize) {
    // The null guard lets this run even before the argument is set.
    if (null != fArg) fArg.fixupVariables(pVars, pGlobalsSize);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vVal = fArg.execute(pCtx);
    String vString = vVal.str();
    // Without a marker the evaluated object is returned as it is, not converted to a string.
    // Example: a, marker, b, marker, c gives abc.
    if (vString.indexOf('\uFFFC') >= 0) return new XString(sPattern.matcher(vString).replaceAll("$1"));
    return vVal;
  }
}
