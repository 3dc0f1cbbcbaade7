/*
 * Exposes an XPath function that takes a buffer key, an entry and an optional value. It passes
 * them to the dialog context's setEntryBuffer and returns the boolean outcome as an XBoolean
 * constant. Arguments are stored by position in setArg and evaluated against the XPath context on
 * each call.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

/**
 * Ajoute une entree (et une valeur optionnelle) dans un buffer du contexte du dialogue.
 * Retourne le resultat booleen de l'ajout.
 */
public class ZXPathSetEntryBuffer extends ZXPath {

  protected Expression fArgKeyBuffer = null;
  protected Expression fArgEntry = null;
  /**
   * Optional third argument; it stays null when the call has only two arguments.
   */
  protected Expression fArgEntryValue = null;

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#checkNumberArgs(int) */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts exactly two or three arguments; any other count is rejected.
    if (pArgNum < 2 || pArgNum > 3) throw new WrongNumberArgsException("2 or 3");
  }

  /** @see com.velvevo.m.co.xpath.dom.ZXPath#setArg(Expression, int) */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0) fArgKeyBuffer = pArg;
    else if (pArgNum == 1) fArgEntry = pArg;
    else if (pArgNum == 2) fArgEntryValue = pArg;
    else throw new WrongNumberArgsException("2 or 3");
  }

  /** @see com.velvevo.xsldom.xpath.Expression#execute(com.velvevo.xsldom.xpath.XPathContext) */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDialog vDialog = wGetDialogFromCtx(pCtx);
    IContext vContext = vDialog.getContext();
    // The entry keeps its raw form via object(), whereas the buffer key is converted to a string.
    Object vEntry = fArgEntry.execute(pCtx).object();
    // Without a third argument, null is passed as the value.
    Object vValue = fArgEntryValue != null ? fArgEntryValue.execute(pCtx).object() : null;
    // The key is evaluated after the entry and the value, so any side effects in the expressions
    // happen in that order.
    return vContext.setEntryBuffer(fArgKeyBuffer.execute(pCtx).str(), vEntry, vValue) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
  }
}
