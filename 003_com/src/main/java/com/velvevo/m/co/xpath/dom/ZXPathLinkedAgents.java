package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecLiens;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.util.Arrays;

/**
 * Liste des agents liés d'un agent (premier agent avec liens en remontant), selon des critères (ancienne génération, comme agentsLies en dtm).
 * <UL><LI>Param 1 : agent ou dialogue<LI>Param 2 : critères (optionnel)</UL>
 */
public class ZXPathLinkedAgents extends ZXPath {

  /** Arguments (null si absent) */
  protected Expression[] fArgs = new Expression[2];

  private static final long serialVersionUID = 1L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (Expression vArg : fArgs) if (vArg != null && vArg.canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 1 || pArgNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum < 0 || pArgNum >= 2) throw new WrongNumberArgsException("1 or 2");
    fArgs[pArgNum] = pArg;
  }

  /** Valeur de l'argument pIdx, null s'il est absent. */
  protected XObject xArg(XPathContext pCtx, int pIdx) throws Exception {
    return fArgs[pIdx] == null ? null : fArgs[pIdx].execute(pCtx);
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Object vAgtLinker = wGetRefAgentAvecLiens(pCtx, xArg(pCtx, 0));
    if (vAgtLinker instanceof IWAgentAvecLiens) {
      IWAgentAvecLiens vAgentPere = (IWAgentAvecLiens) vAgtLinker;
      Object vCriteres = fArgs[1] != null ? xArg(pCtx, 1).object() : null;
      try {
        IWAgent[] vArray = vAgentPere.hGetAgentsLies((IHDialog) wGetDialogFromCtx(pCtx), vCriteres);
        if (vArray != null) return new XObject(Arrays.asList(vArray));
      } catch (Exception e) {
        throw (Exception) LogMgr.addMessage(e, "Impossible de créer la liste des fils de " + vAgentPere + ".");
      }
    }
    return null;
  }
}
