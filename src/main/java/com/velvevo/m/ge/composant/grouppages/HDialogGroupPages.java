/*
 * Dialog for a page group. Its default "Afficher" action writes entry scripts into a fresh buffer
 * and returns the dialog itself. It first visits each enabled navigable child agent, then each
 * resolved link target, in order. Navigable ones are switched to "GetNext" and write their script
 * entry, while other enabled agents or targets simply execute their dialog. It gives no dialog
 * result.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.AgtDialogNavigableBase;
import com.velvevo.m.ge.agent.IAgentNavigable;
import com.velvevo.m.ge.agent.IAgtDialogNavigable;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HDialogGroupPages extends AgtDialogNavigableBase
{

  public static final String CDACTION_AFFICHER = "Afficher";

  /**
   * Retourne l'intitulé du menu
   * 
   * @throws Exception
   */
  public String hGetIntitule() throws Exception
  {
    return fAgent.getAgtTitle(this);
  }

  /**
   * Retourne l'intitulé du menu sous forme de chaîne Javascript
   * 
   * @throws Exception
   */
  public String hGetIntituleInJs() throws Exception
  {
    return HJavascriptUtil.hGetJsString(fAgent.getAgtTitle(this));
  }

  @Override
  protected String getDefaultCdAction()
  {
    return CDACTION_AFFICHER;
  }

  @Override
  protected void wWriteScriptEntree(StringBuilder pBuf) throws Exception
  {
    IAgentNavigable vAgentChild;
    IAgtDialogNavigable vDialogChild;
    {
      // The first pass walks the agent's DOM children; IAgentNavigable is tested before IAgent, so
      // a node matching both takes the script path.
      Element vParent = getAgent();
      for(Node vNode = vParent.getFirstChild(); vNode != null; vNode = vNode.getNextSibling())
      {
        if(vNode instanceof IAgentNavigable)
        {
          vAgentChild = (IAgentNavigable)vNode;
          if(vAgentChild.isAgtEnabled(this))
          {
            vDialogChild = (IAgtDialogNavigable)vAgentChild.newDialog(this);
            vDialogChild.setCdAction("GetNext");
            vDialogChild.hWriteScriptEntree(pBuf);
          }
        }
        else if(vNode instanceof IAgent)
        {
          IAgent vAgentChild0 = (IAgent)vNode;
          if(vAgentChild0.isAgtEnabled(this))
          {
            IAgtDialog vDialogChild0 = vAgentChild0.newDialog(this);
            vDialogChild0.executeDialog();
          }
        }
      }
    }
    {
      // The second pass resolves each link against this dialog and agent; an empty reference is
      // skipped, and so is one for which goToDialog returns null.
      IData[] vLinks = ((HAgentGroupPages) getAgent()).getDataLinks();
      for(int i = 0; i < vLinks.length; i++)
      {
        String vRef = vLinks[i].getString(this, getAgent(), null);
        if(vRef.length() > 0)
        {
          IDialog vDialogChild1 = goToDialog(vRef);
          if(vDialogChild1 != null)
          {
            if(vDialogChild1 instanceof IAgtDialogNavigable)
            {
              vDialogChild1.setCdAction("GetNext");
              ((IAgtDialogNavigable)vDialogChild1).hWriteScriptEntree(pBuf);
            }
            else
            {
              vDialogChild1.executeDialog();
            }
          }
        }
      }
    }
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception
  {
    if(getCdAction().equals(CDACTION_AFFICHER))
    {
      // The buffer is created here and not kept after the call.
      hWriteScriptEntree(new StringBuilder());
      return this;
    }
    return super.xExecuteDialog();
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame)
  {
    return null;
  }

}
