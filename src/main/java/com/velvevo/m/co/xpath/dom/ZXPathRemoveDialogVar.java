package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Supprime une variable d'un dialogue (ancienne génération : IWADialog, comme la version dtm).
 * <UL><LI>Param 1 : nom de la variable<LI>Param 2 : dialogue (à défaut le dialogue courant)</UL>
 */
public class ZXPathRemoveDialogVar extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathRemoveDialogVar() { super(1, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Object vDialog = fArgs[1] != null ? wGetDialog(pCtx, xArg(pCtx, 1)) : wGetDialogFromCtx(pCtx);
    if (vDialog instanceof IWADialog) {
      String vKey = xArg(pCtx, 0).str();
      if (vKey != null && vKey.length() > 0) ((IHDialog) vDialog).hSetVar(vKey, null);
    }
    return XOBJECT_NULL;
  }
}
