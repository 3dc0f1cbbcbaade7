/*
 * Agent for a page group. When its data is initialised, it turns each link declared on its
 * component type into data bound to this agent, in declaration order, so the group dialog can
 * resolve the links later.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.donnee.IAgtData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.ge.agent.AgentNavigableBase;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgentComputor;

import java.util.List;

public class HAgentGroupPages extends AgentNavigableBase implements IAgentComputor
{

  /**
   * Holds one entry per type link, at the same index.
   */
  protected IData[] fLinks = null;

  @Override
  protected void initDatas(XPathContext pXpathContext) throws Exception
  {
    super.initDatas(pXpathContext);
    try
    {
      List<IAgtData> vList = ((HComposantTypeGroupPages) fAgtType).getLinks();
      // When the type has no list, fLinks stays null and getDataLinks returns null.
      if (vList != null)
      {
        fLinks = new IData[vList.size()];
        for (int i = 0; i < vList.size(); i++)
        {
          fLinks[i] = vList.get(i).initDataForAgent(this, pXpathContext);
        }
      }
    }
    catch (Exception e)
    {
      throw LogMgr.addMessage(e, "Echec à l'initialisation du champ link.");
    }
  }

  public IData[] getDataLinks()
  {
    return fLinks;
  }

  @Override
  protected Class getClassDialog()
  {
    return HDialogGroupPages.class;
  }

}
