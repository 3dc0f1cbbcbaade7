package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Retourne le titre compose d'un composant prealablement conserve dans le parametre 'vAgent'
 * <UL>
 * <LI>Param 1 : Agent du composant dont on veut récupérer l'intitulé
 * </UL>
 */
public class ZXPathIntitule   extends ZXPath {

 
  /**
   * Param 1 : Agent du composant dont on veut récupérer l'intitulé
   */
  protected Expression fArgAgent = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXObj = fArgAgent.execute(pCtx);
    // The agent and the default dialog are both taken from the same argument value.
    IWAgent vAgent = (IWAgent) wGetRefAgent(pCtx, vXObj);
    if (vAgent != null){
    	 String vResult = vAgent.hGetComposant().hGetIntitule().hGetValue((IHDialog) wGetRefDialogDefault(pCtx, vXObj), vAgent, null);
    	 // An empty title gives the same empty string as a missing agent.
    	 if (vResult.length() >  0){
    		 return new XString(vResult);
    	 }
    }
    return XString.EMPTYSTRING;
  }
}
