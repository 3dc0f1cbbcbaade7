package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Retourne la valeur d'une variable d'un referendum
 * <UL>
 * <LI>Param 1 : Nom de la variable a rechercher
 * <LI>Param 2 : Referendum (<EM>A defaut = le referendum associe au document XSL en cours de traitement</EM>)
 * </UL>
 */
public class ZXPathGetDialogVar  extends ZXPath {

 
  /**
   * Param 1 : Nom de la variable a rechercher
   */
  protected Expression fArgKey = null;

  /**
   * Param 2 : Referendum (A defaut = le referendum associe au document XSL qui appelle la fonction)
   */
  protected Expression fArgDialog = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (!(pArgNum >=1 && pArgNum <=2)) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgKey = pArg;
    } else if (1 == pArgNum) {
      fArgDialog = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  /**
   * An explicit dialog argument wins. The context dialog is used only when no second argument was
   * given, so a second argument resolving to null gives XOBJECT_NULL, with no fallback.
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = null;
    if (fArgDialog != null) {
      vDialog = (IHDialog) wGetDialog(pCtx, fArgDialog.execute(pCtx));
    }
    if (fArgDialog == null) {
      vDialog = (IHDialog) wGetDialogFromCtx(pCtx);
    }
    // Only IWADialog dialogs are queried; any other dialog gives XOBJECT_NULL.
    if (vDialog != null && vDialog instanceof IWADialog){
    	String vKey = fArgKey.execute(pCtx).str();
    	// A null or empty key, like a missing variable, gives XOBJECT_NULL without a lookup.
    	if (vKey != null && vKey.length() > 0){
    		Object vRes = vDialog.hGetVar(vKey);
    		if (vRes != null){
    			return XObject.create(vRes);
    		}
    	}
    }	
    return XOBJECT_NULL;
  }
}
