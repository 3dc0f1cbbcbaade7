/*
 * Implements an XPath extension function that returns the agents linked to a given agent, using
 * the dialog taken from the evaluation context. The parser calls setArg for each argument and
 * checkNumberArgs with the count; fixupVariables then passes variable binding on to each argument
 * expression. At evaluation, xExecute resolves the first argument to an agent with links and
 * evaluates the optional criteria. It then asks that agent for its linked agents in the current
 * dialog and wraps the returned array as a list. A missing agent or a null array gives a null
 * result, not an empty list.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.Arrays;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * Fonction XPath "agentslies" liée à la dialog et l'agent courant. Cette fonction prend 1 ou 2 paramètres: l'agent ou la dialog, et des critères optionnels.<br>
 * Elle retourne la liste des agents liés à l'agent, s'il existe.<br>
 * 
 */
public class ZXPathAgentsLies extends ZXPath {
  /**
   * Trace channel registered under this class name; the hIsActive checks below skip building trace
   * strings when it is off.
   */
  static public HTrace sTrace = HTraceMgr.hRegister(ZXPathAgentsLies.class.getName());

  /**
   * First argument (index 0), resolved to an agent; it must be set before fixupVariables or
   * xExecute runs.
   */
  protected Expression fArgAgentDial = null;

  /**
   * Optional second argument (index 1); it stays null when the call has a single argument.
   */
  protected Expression fArgCriteres = null;

  private static final long serialVersionUID = 1043069730598997755L;

  public boolean canTraverseOutsideSubtree() {
    return !fArgAgentDial.canTraverseOutsideSubtree() && fArgCriteres != null ? fArgCriteres.canTraverseOutsideSubtree() : false;
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts a count of 1 or 2; a count of 0 or of 3 or more throws.
    if (pArgNum != 0 && pArgNum <= 2) {
      return;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArgAgentDial.fixupVariables(pVars, pGlobalsSize);
    // The criteria argument is optional, so it is only fixed up when it was supplied.
    if (fArgCriteres != null) (fArgCriteres).fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgentDial = pArg;
    } else if (1 == pArgNum) {
      fArgCriteres = pArg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#xExecute(org.apache.xpath.XPathContext)
   */
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vResult = null;
    XObject vXObj = fArgAgentDial.execute(pCtx);
    // A null agent here means the argument did not lead to an agent with links, and the function
    // then returns null.
    IWAgentAvecLiens vAgentPere = wGetRefAgentAvecLiens(pCtx, vXObj);
    if (vAgentPere != null) {
      Object vCriteres = null;
      if (fArgCriteres != null) {
        vXObj = fArgCriteres.execute(pCtx);
        // The criteria are handed on as the raw object value of the XPath result, with no
        // conversion.
        vCriteres = vXObj.object();
      }
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Fonction XPath agentslies() de l'agent = " + vAgentPere + " - criteres : " + vCriteres);
      }
      try {
        IHDialog vDialog = wGetDialogFromCtx(pCtx);
        // The dialog comes from the context, not from the first argument, so the links are
        // computed relative to the current dialog.
        IWAgent[] vArray = vAgentPere.hGetAgentsLies(vDialog, vCriteres);
        // A null array leaves vResult null; otherwise the array is wrapped as a fixed-size list
        // view.
        if (vArray != null) vResult = new XObject(Arrays.asList(vArray));
      } catch (Exception e) {
        // The exception is rethrown with a message naming the agent added, so callers still see
        // the failure.
        throw (Exception) HLogMgr.hAddMessage(e, "Impossible de créer la liste des fils de " + vAgentPere + ".");
      }
    } else if (sTrace.hIsActive()) {
      HLogMgr.hPublishTrace("Aucun agent trouvé sur lequel exécuter la fonction XPath agentslies().");
    }
    // Null when no agent was found or when the agent returned no array.
    return vResult;
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultDialog()
   */
  protected boolean wIsUseDefaultDialog() {
    // Answers true to the base-class hook of this name.
    return true;
  }

  protected boolean wIsUseDefaultAgent() {
    return true;
  }

}
