/*
 * Implements an XPath function that builds a DOM node by calling hComputeNode on an agent or a
 * service, and returns the node in a node set. xExecute first resolves the dialog argument and
 * stops when the result is null. It then tries the first argument as an agent, and only when no
 * agent is found does it try the same value as a service. The optional third argument is passed as
 * parameters, with an XAgent unwrapped to its agent. A missing dialog, an unsuitable target or a
 * null node gives XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputeNode;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Fonction XPath qui execute un agent ou un service de calcul de noeud. Place le noeud calculé dans un nodeset et le retourne.
 * 
 */
public class ZXPathComputeNode extends ZXPath {
  /**
   * Index 0: evaluated once, then tried as an agent and, failing that, as a service.
   */
  Expression fArgAgentService = null;

  Expression fArgDialog = null;

  /**
   * Optional third argument; it stays null when the call has two arguments.
   */
  Expression fArgArgument = null;

  private static final long serialVersionUID = -8144051109330041834L;

  public boolean canTraverseOutsideSubtree() {
    return !fArgAgentService.canTraverseOutsideSubtree() && !fArgDialog.canTraverseOutsideSubtree() && fArgArgument != null ? fArgArgument
        .canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts only 2 or 3 arguments.
    if (pArgNum >= 2 && pArgNum <= 3) { return; }
    throw new WrongNumberArgsException("2 or 3");
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgentService.fixupVariables(pVars, pGlobalsSize);
    fArgDialog.fixupVariables(pVars, pGlobalsSize);
    if (fArgArgument != null) (fArgArgument).fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgentService = pArg;
    } else if (1 == pArgNum) {
      fArgDialog = pArg;
    } else if (2 == pArgNum) {
      fArgArgument = pArg;
    } else {
      throw new WrongNumberArgsException("2 or 3");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXObj = null;
    Node vResult = null;
    // The dialog is evaluated first; when it is null, neither the target nor the parameters are
    // evaluated.
    IHDialog vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
    if (vDialog != null) {
      vXObj = fArgAgentService.execute(pCtx);
      IWAgent vAgent = wGetAgent(pCtx, vXObj);
      if (vAgent != null) {
        // An agent that does not implement IWAgentComputeNode gives no node, and the value is not
        // then tried as a service.
        if (vAgent instanceof IWAgentComputeNode) {
          Object vParams = null;
          if (fArgArgument != null) {
            vXObj = fArgArgument.execute(pCtx);
            vParams = vXObj.object();
            // An XAgent wrapper is replaced by its underlying agent, so hComputeNode receives the
            // agent itself.
            if (vParams != null && vParams instanceof XAgent) vParams = ((XAgent) vParams).fAgent;
          }
          vResult = ((IWAgentComputeNode) vAgent).hComputeNode(vDialog, vParams);
        }
      } else {
        // This is reached only when the value did not resolve to an agent.
        IWService vService = wGetService(pCtx, vXObj);
        if (vService != null && vService instanceof IWAgentComputeNode) {
          Object vParams = null;
          if (fArgArgument != null) {
            vXObj = fArgArgument.execute(pCtx);
            vParams = vXObj.object();
            if (vParams != null && vParams instanceof XAgent) vParams = ((XAgent) vParams).fAgent;
          }
          vResult = ((IWAgentComputeNode) vService).hComputeNode(vDialog, vParams);
        }
      }
    }
    if (vResult != null) {
      // Mettre le noeud dans un nodeset
      XObject vXObjectResult = new XNodeSetForDOM(vResult, pCtx);
      return vXObjectResult;
    }
    // Returned when there is no dialog, no suitable agent or service, or hComputeNode returned
    // null.
    return XOBJECT_NULL;
  }
}
