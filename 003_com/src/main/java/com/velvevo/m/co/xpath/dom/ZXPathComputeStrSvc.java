package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Résultat (chaine) d'un service calculable (ancienne génération : IWServiceAvecResultat) dans le dialogue courant.
 * <UL><LI>Param 1 : service (objet ou chemin de dialogue)<LI>Param 2 : arguments (optionnel)</UL>
 */
public class ZXPathComputeStrSvc extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[2];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1 || pArgNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 2) throw new WrongNumberArgsException("1 or 2");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
    XObject vArg = xArg(pCtx, 0);
    Object vService = vArg.getType() == XObject.CLASS_UNKNOWN ? vArg.object() : wGetRefService(pCtx, vArg);
    if (vService instanceof IWServiceAvecResultat) {
      vResult = ((IWServiceAvecResultat) vService).hGetResultat((IHDialog) wGetDialogFromCtx(pCtx), fArgs[1] != null ? xArg(pCtx, 1).object() : null).hGetValue();
    }
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }
}
