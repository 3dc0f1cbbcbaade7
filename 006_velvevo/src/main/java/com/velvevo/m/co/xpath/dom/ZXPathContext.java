/*
 * XPath function reading the context of the dialog obtained from the XPath context. With no
 * argument it returns the whole context object. With one argument it returns the entry stored
 * under that key.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * <pre>
 * Fonctions XPath permettant de lire le contexte du IHDialog courant.
 * 
 * context() : retourne le IHContext courant
 * context(key) : retourne l'objet correspondant à la clé
 * 
 * </pre>
 */
public class ZXPathContext extends ZXPath {
  private static final long serialVersionUID = -8529330967233435012L;
  protected Expression fKeyContext = null;

  public boolean canTraverseOutsideSubtree() {
    return fKeyContext != null && fKeyContext.canTraverseOutsideSubtree();
  }

  /**
   * Only an upper bound is checked, so zero arguments pass and the key expression stays null.
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum > 1)
      throw new WrongNumberArgsException("0 or 1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0) {
      fKeyContext = pArg;
      return;
    }
    throw new WrongNumberArgsException("0 or 1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = wGetDialogFromCtx(pCtx);
    Object vResult = null;
    if (fKeyContext == null) {
      vResult = vDialog.hGetContext();
    } else {
      String vKey = fKeyContext.execute(pCtx).str();
      // A null key leaves the result null. Like a missing entry, it gives XOBJECT_NULL rather than
      // an XObject wrapping null.
      if (vKey != null) {
        vResult = vDialog.hGetContext().hGet(vKey);
      }
    }
    return vResult != null ? XObject.create(vResult) : XOBJECT_NULL;
  }
}
