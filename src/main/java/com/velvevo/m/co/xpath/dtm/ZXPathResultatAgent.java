/*
 * XPath function with one or two arguments that runs an agent offering a result and returns that
 * result as a string. wGetRefAgentAvecResultat resolves argument 0 to the agent. The dialog comes
 * from the evaluation context rather than from an argument, and the optional argument 1 supplies
 * the parameters.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * <b>appel-agent (string {moniker}), <i>string {arguments}</i></b>
 * <br>
 * Permet d'exécuter l'agent à l'adresse moniker, par exemple <i>agent:///toto/toto.xml</i>, et de retourner sa valeur si cet objet retourne une valeur.
 * Si arguments est présent sa valeur est passée en paramètre à l'agent.
 *
 */
public class ZXPathResultatAgent extends ZXPath {

  Expression            fArgAgent = null;
  Expression            fArgArgument  = null;

  /**
   * @see org.apache.xalan.templates.ElemTemplateElement#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
      return !fArgAgent.canTraverseOutsideSubtree()
        ? fArgArgument != null ? fArgArgument.canTraverseOutsideSubtree() : false : false;
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
      // Accepts 1 or 2 arguments; a call with 0 or 3 throws with the message "1 or 2".
      if (pArgNum == 0 || pArgNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
      super.fixupVariables(pVars, pGlobalsSize);
    fArgAgent.fixupVariables(pVars, pGlobalsSize);
      // The argument expression is null in a one-argument call, so it is fixed up only when
      // present.
      if (fArgArgument != null)
      fArgArgument.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum)
        fArgAgent = pArg;
      else if (1 == pArgNum)
      fArgArgument = pArg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }
  /**
   * Returns true, whereas ZXPathSi returns false for this same hook.
   */
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  protected boolean wIsUseDefaultAgent() {
    return true;
  }

  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vResult = null;
      // When no agent is returned, neither the dialog nor the parameters are fetched and the
      // result is the empty string.
      IWAgentAvecResultat vAgent = wGetRefAgentAvecResultat(pCtx, fArgAgent.execute(pCtx));
      if (vAgent != null) {
        // The dialog is taken from the context, so the result depends on where the expression is
        // evaluated.
        IHDialog vDialog = wGetDialogFromCtx(pCtx);
        Object vParams = null;
          if (fArgArgument != null) {
            // object() gives the raw value, and an XAgent wrapper is unwrapped to the agent held
            // in its fAgent field.
            vParams = fArgArgument.execute(pCtx).object();
            if (vParams != null && vParams instanceof XAgent)
              vParams = ((XAgent) vParams).fAgent;
          }
        vResult = vAgent.hGetResultat(vDialog, vParams).hGetValue();
      }
    // A null or zero-length result maps to XString.EMPTYSTRING.
    return vResult != null && vResult.length() > 0 ? (XObject) new XString(vResult) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -8144051109330041834L;

  }
