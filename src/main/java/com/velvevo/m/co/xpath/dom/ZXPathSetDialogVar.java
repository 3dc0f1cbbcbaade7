package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Fixe la valeur d'une variable d'un dialogue (ancienne génération : IWADialog, comme la version dtm) et la retourne.
 * <UL><LI>Param 1 : nom de la variable<LI>Param 2 : valeur<LI>Param 3 : dialogue (à défaut le dialogue courant)</UL>
 */
public class ZXPathSetDialogVar extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathSetDialogVar() { super(2, 3); }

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
