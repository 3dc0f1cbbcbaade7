package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.m.ge.context.ICtxAdapterGen;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

/**
 * Retourne la valeur d'une propriété du générateur en cours (paramètre d'édition...), XOBJECT_NULL si elle n'est
 * pas définie.
 * <UL>
 * <LI>Param 1 : clé de la propriété
 * </UL>
 */
public class ZXPathGetGeneratorProperty extends ZXPath {

  protected Expression fArgKey = null;

  /**
   * @return le générateur du dialogue (celui de son contexte de génération).
   * @throws Exception si le dialogue n'est pas exécuté dans une génération.
   */
  public static IGenerator getGenerator(IDialog pDialog) throws Exception {
    IGenerator vGenerator = null;
    // A navigable dialog's own generator takes precedence over the one from the context.
    if (pDialog instanceof IAgtDialogNavigable) {
      vGenerator = ((IAgtDialogNavigable) pDialog).getGenerator();
    }
    if (vGenerator == null && pDialog != null) {
      IContext vContext = pDialog.getContext();
      ICtxAdapterGen vCtxGen = vContext != null ? vContext.getAdapted(ICtxAdapterGen.class) : null;
      if (vCtxGen != null) vGenerator = vCtxGen.getGenerator();
    }
    // Throws instead of returning null, so the XPath function fails outside a generation.
    if (vGenerator == null) throw LogMgr.newException("Aucun générateur dans le contexte du dialogue %s.", pDialog);
    return vGenerator;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // The function takes exactly one argument.
    if (pArgNum != 1) throw new WrongNumberArgsException("1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    switch (pArgNum) {
      case 0:
        fArgKey = pArg;
        return;
    }
    throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The key argument is converted to a string.
    String vKey = fArgKey.execute(pCtx).str();
    Object vValue = getGenerator(wGetDialogFromCtx(pCtx)).getProperty(vKey);
    // A property that is not set gives XOBJECT_NULL rather than an empty string.
    return vValue != null ? XObject.create(vValue) : XOBJECT_NULL;
  }
}
