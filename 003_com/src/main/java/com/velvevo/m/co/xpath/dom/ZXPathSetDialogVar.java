package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Fixe la valeur d'une variable d'un dialogue (ancienne génération : IWADialog, comme la version dtm) et la retourne.
 * <UL><LI>Param 1 : nom de la variable<LI>Param 2 : valeur<LI>Param 3 : dialogue (à défaut le dialogue courant)</UL>
 */
public class ZXPathSetDialogVar extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[3];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 2 || pArgNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 3) throw new WrongNumberArgsException("2 or 3");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Object vDialog = fArgs[2] != null ? wGetDialog(pCtx, xArg(pCtx, 2)) : wGetDialogFromCtx(pCtx);
    if (vDialog instanceof IWADialog) {
      String vKey = xArg(pCtx, 0).str();
      if (vKey != null && vKey.length() > 0) {
        XObject vObj = xArg(pCtx, 1);
        ((IHDialog) vDialog).hSetVar(vKey, vObj.object());
        return vObj;
      }
    }
    return XOBJECT_NULL;
  }
}
