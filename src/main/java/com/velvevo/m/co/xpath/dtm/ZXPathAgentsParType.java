/*
 * Implements an XPath function that takes a dialog and a component type code, and collects every
 * agent whose component type has that code. xExecute starts from the agent of the dialog and then
 * goes through the dialog's hierarchy list from the last entry to the first. For each starting
 * agent, xAddAgent climbs the parent chain and wraps every matching agent in an XAgent. The
 * matches are returned as a single list. A dialog that is null or not an IWADialog gives
 * XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

public class ZXPathAgentsParType extends ZXPath {

  protected Expression fArgDialog = null;

  protected Expression fArgCodeType = null;

  private static final long serialVersionUID = 6690260729182035988L;

  public boolean canTraverseOutsideSubtree() {
    return fArgDialog.canTraverseOutsideSubtree() || fArgCodeType.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Exactly two arguments: the dialog and the type code.
    if (pArgNum != 2) {
      throw new WrongNumberArgsException("2");
    }
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgDialog.fixupVariables(pVars, pGlobalsSize);
    fArgCodeType.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgDialog = pArg;
    } else if (1 == pArgNum) {
      fArgCodeType = pArg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  /**
   * Climbs from pAgent through hGetAgentPere until the parent is null, testing pAgent itself
   * first; pAgent must not be null because the do-while reads it before any check. Example: for a
   * chain A→B→C whose codes are X, Y, X and pCode X, the list gets A and then C.
   */
  private void xAddAgent(ArrayList pList, IWAgent pAgent, String pCode) {
    IWAgent vAgent = pAgent;
    do {
      if (vAgent.hGetComposant().hGetComposantType().hGetCode().equals(pCode)) {
        pList.add(new XAgent(vAgent));
      }
      vAgent = vAgent.hGetAgentPere();
    } while (vAgent != null);
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vArgDial = fArgDialog.execute(pCtx);
    IHDialog vDialog = wGetDialog(pCtx, vArgDial);
    // A dialog that does not implement IWADialog has no agent or hierarchy to scan, so the
    // function falls through to XOBJECT_NULL.
    if (vDialog != null && vDialog instanceof IWADialog) {
      XObject vArgCode = fArgCodeType.execute(pCtx);
      String vCodeType = vArgCode.str();
      ArrayList vList = new ArrayList();
      // The dialog's own agent chain is added first.
      xAddAgent(vList, ((IWADialog) vDialog).hGetAgent(), vCodeType);
      List vHier = ((IWADialog) vDialog).hGetHier();
      // The hierarchy is scanned in reverse; nothing removes duplicates, so an ancestor shared by
      // several chains is added once per chain.
      for (int i = vHier.size() - 1; i >= 0; i--) {
        xAddAgent(vList, (IWAgent) vHier.get(i), vCodeType);
      }
      XObject vXObjectList = new XObject(vList);
      return vXObjectList;
    }
    return XOBJECT_NULL;
  }
}
