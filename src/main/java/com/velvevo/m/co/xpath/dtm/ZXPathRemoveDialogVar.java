/*
 * Implements a one- or two-argument XPath function that clears a dialog variable by passing null
 * to hSetVar for the given key. The dialog is the second argument when present, otherwise the
 * dialog in the XPath context. Only IWADialog dialogs are changed. It always returns XOBJECT_NULL,
 * so it is called for its side effect.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

public class ZXPathRemoveDialogVar extends ZXPath {
  protected Expression fArgKey = null;
  protected Expression fArgDialog = null;

  private static final long serialVersionUID = -439258213592407168L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgKey.canTraverseOutsideSubtree() || (fArgDialog != null && fArgDialog.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum < 1 || argNum > 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgKey.fixupVariables(vars, globalsSize);
    if (fArgDialog != null) fArgDialog.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgKey = pArg;
    } else if (1 == pArgNum) {
      fArgDialog = pArg;
    } else
      throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog vDialog = null;
    // When an explicit dialog argument resolves to null, the context dialog is not used as a
    // fallback, because the next test checks fArgDialog, not vDialog.
    if (fArgDialog != null) vDialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    if (fArgDialog == null) vDialog = wGetDialogFromCtx(xctxt);
    if (vDialog != null && vDialog instanceof IWADialog) {
      String vKey = fArgKey.execute(xctxt).str();
      // A null or empty key is ignored, so the dialog is left unchanged in that case.
      if (vKey != null && vKey.length() > 0) vDialog.hSetVar(vKey, null);
    }
    return XOBJECT_NULL;
  }
}
