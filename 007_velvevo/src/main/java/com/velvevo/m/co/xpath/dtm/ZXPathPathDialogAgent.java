/*
 * Implements a one-argument XPath function that resolves its argument to a dialog and returns the
 * URL that dialog reports through hGetUrlInInstance. Only IWADialog dialogs supply that URL. For
 * any other dialog, or when none is found, the result is the empty string. setArg must store the
 * expression first, because every other method dereferences fArgAgent.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;
import com.velvevo.xsldtm.xpath.objects.XString;

import java.util.Vector;

public class ZXPathPathDialogAgent extends ZXPath {
  protected Expression fArgAgent = null;

  private static final long serialVersionUID = -1654951916798667605L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgAgent.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else
      throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // The argument is resolved through wGetRefDialog. The cast below runs only after the
    // instanceof test, so a dialog of another kind gives the empty string and never a
    // ClassCastException.
    IHDialog vDialog = wGetRefDialog(xctxt, fArgAgent.execute(xctxt));
    if (vDialog != null && vDialog instanceof IWADialog) {
      return new XString(((IWADialog) vDialog).hGetUrlInInstance());
    } else {
      return XString.EMPTYSTRING;
    }
  }
}
