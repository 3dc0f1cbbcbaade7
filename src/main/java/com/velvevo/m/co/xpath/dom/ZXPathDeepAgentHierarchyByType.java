package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.agent.AgtTypeBase;
import eu.velvevo.core.dialog.IDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Agents d'un type dans la hiérarchie d'un dialogue d'agent : l'agent du dialogue et ses pères, puis chaque agent de la
 * hiérarchie (du plus proche au plus lointain) et ses pères (comme agentsParType en dtm). Un agent atteint deux fois est listé deux fois.
 * <UL><LI>Param 1 : dialogue<LI>Param 2 : code du type</UL>
 */
public class ZXPathDeepAgentHierarchyByType extends ZXPathArgs {

  private static final long serialVersionUID = 1L;

  public ZXPathDeepAgentHierarchyByType() { super(2, 2); }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDialog vDialog = wGetDialog(pCtx, xArg(pCtx, 0));
    if (vDialog instanceof IAgtDialog) {
      String vCodeType = xArg(pCtx, 1).str();
      List<IAgent> vList = new ArrayList<IAgent>();
      // The dialog's own agent and its parents are listed first.
      xAddAgent(vList, ((IAgtDialog) vDialog).getAgent(), vCodeType);
      List<IAgent> vHier = ((IAgtDialog) vDialog).getHierarchy();
      // The hierarchy list is walked from its last entry to its first, giving the documented
      // nearest-to-farthest order.
      for (int i = vHier.size() - 1; i >= 0; i--) {
        xAddAgent(vList, vHier.get(i), vCodeType);
      }
      // The list is returned even when empty; nothing is deduplicated.
      return new XObject(vList);
    }
    // A dialog that is not an agent dialog gives the null object, not an empty list.
    return XOBJECT_NULL;
  }

  protected static void xAddAgent(List<IAgent> pList, IAgent pAgent, String pCodeType) throws Exception {
    for (IAgent vAgent = pAgent; vAgent != null; vAgent = vAgent.getAgtParent()) {
      // Only types of class AgtTypeBase carry a code; other types never match. Codes are compared
      // with equals, so case matters.
      if (vAgent.getAgtType() instanceof AgtTypeBase && pCodeType.equals(((AgtTypeBase) vAgent.getAgtType()).getCode())) pList.add(vAgent);
    }
  }
}
