/*
 * XPath function returning a dialog, with a required first argument and an optional second one
 * that selects the reference dialog. A string first argument is a navigation target passed to the
 * reference dialog's hGoTo. Any other value is tried first as an agent, then as a service, and the
 * first match opens a new dialog from the reference dialog. The result is wrapped in an XObject,
 * or is XOBJECT_NULL when nothing matched.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * <pre>
 * Fonction XPath retournant un dialogue : navigation depuis le dialogue de référence (chaîne)
 * ou nouveau dialogue sur l'agent ou le service passé en paramètre.
 * </pre>
 */
public class ZXPathDialog extends ZXPath {
  Expression fArg1 = null;
  Expression fArg2 = null;
  private static final long serialVersionUID = 7894098815625091908L;

  public boolean canTraverseOutsideSubtree() {
    return !fArg1.canTraverseOutsideSubtree() && fArg2 != null ? fArg2.canTraverseOutsideSubtree() : false;
  }

  /**
   * Accepts one or two arguments; zero, or more than two, raises the exception.
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if ((pArgNum == 0) || (pArgNum > 2))
      throw new WrongNumberArgsException("1 or 2");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
      fArg1 = pArg;
    else if (1 == pArgNum) {
      fArg2 = pArg;
    } else
      throw new WrongNumberArgsException("1 or 2");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vResult = null;
    XObject vP1 = fArg1.execute(pCtx);
    if (vP1 != null) {
      switch (vP1.getType()) {
        case XObject.CLASS_STRING:
          // The second argument is evaluated only in the branch that needs it. When it is absent,
          // null is passed to wGetRefDialogDefault.
          IHDialog vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
          vResult = vDialogFrom.hGoTo(vP1.str());
          break;
        default:
          IWAgent vAgent = wGetAgent(pCtx, vP1);
          if (vAgent != null) {
            vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
            vResult = vAgent.hNewDialog(vDialogFrom);
          } else {
            IWService vService = wGetService(pCtx, vP1);
            if (vService != null) {
              vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
              vResult = vService.hNewDialog(vDialogFrom);
            }
          }
          break;
      }
    }
    if (vResult != null)
      return new XObject(vResult);
    return XOBJECT_NULL;

  }

}
