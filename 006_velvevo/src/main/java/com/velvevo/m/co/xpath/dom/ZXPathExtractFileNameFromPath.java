/*
 * XPath function returning the part of a path string after its last '/' and before any '?' that
 * follows. When there is no '/', the last ':' is used instead. It returns an empty string when
 * nothing remains.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * <pre>
 * Cette fonction extrait le nom du fichier à partir d'un path
 *   /rep1/rep2/nomfichier.txt -> nomfichier.txt
 *   /nomFichier -> nomFichier
 * </pre>
 */
public class ZXPathExtractFileNameFromPath extends ZXPath {
  protected Expression fArgPath = null;
  private static final long serialVersionUID = -2540327168347446111L;

  public boolean canTraverseOutsideSubtree() {
    return fArgPath.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgPath = pArg;
      return;
    }
    throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    String vParam = wGetAsString(pCtx, fArgPath.execute(pCtx));
    if (vParam != null) {
      int vOffs = vParam.lastIndexOf("/");
      if (vOffs < 0) {
        vOffs = vParam.lastIndexOf(":");
      }
      // Stepping past the separator also turns a missing separator (-1) into 0, so "nomFichier"
      // yields the whole string. For "/rep1/f.txt?x=1" the offset becomes 6 and the '?' at 11 ends
      // the name, giving "f.txt".
      vOffs++;
      int vEnd = vParam.indexOf('?', vOffs);
      if (vEnd < 0) {
        vEnd = vParam.length();
      }
      // A path ending with its separator, such as "rep/", gives equal offsets and so an empty
      // result.
      if (vOffs < vEnd) {
        vResult = vParam.substring(vOffs, vEnd);
      }
    }
    return vResult != null ? new XString(vResult) : XString.EMPTYSTRING;
  }

}
