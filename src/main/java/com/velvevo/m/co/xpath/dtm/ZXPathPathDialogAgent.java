package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * <b>dialog-path ()</b> : renvoie le chemin dans l'arbre des dialogues de l'agent ou du service liée au dialogue courant.
 * <br><b>dialog-path (string{agent})</b> : renvoie le chemin dans l'arbre des dialogues de l'agent ou du service liée au dialogue passé en paramètre.
 * @see org.apache.xpath.functions.Function#setArg(Expression, int)
 * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
 */
public class ZXPathPathDialogAgent extends ZXPath {

  /**
   * Argument 0. checkNumberArgs requires exactly one argument, so this field is set before
   * fixupVariables or execution use it.
   */
  protected  Expression   fArgAgent = null;

  /**
   * @see org.apache.xpath.objects.XNodeSet#canTraverseOutsideSubtree()
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgAgent.canTraverseOutsideSubtree();
  }

  /**
   * @see org.apache.xpath.functions.Function#checkNumberArgs(int)
   */
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgent.fixupVariables(pVars, pGlobalsSize);
  }

  /**
   * @see org.apache.xpath.functions.Function#setArg(Expression, int)
   */
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else
        throw new WrongNumberArgsException("1");
  }

  /**
   * @see org.apache.xpath.Expression#execute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHDialog vDialog = wGetRefDialog(pCtx, fArgAgent.execute(pCtx));
    // Only an IWADialog gives a value. Any other kind of dialog, or no dialog, yields the empty
    // string.
    if(vDialog != null && vDialog instanceof IWADialog){
      // The value is the dialog's URL in the instance, as returned by hGetUrlInInstance.
      return new XString ( ((IWADialog) vDialog).hGetUrlInInstance() );
    }
    return XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = -1654951916798667605L;
}
