/*
 * Component type for a page group: it keeps the links added by the loader in declaration order and
 * names the agent class built from it.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.donnee.IAgtData;

import eu.velvevo.core.agt.agent.AgtTypeBase;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypeGroupPages extends AgtTypeBase
{

  // Données
  protected ArrayList fLinksList = new ArrayList(); // List<IAgtData>

  // Accesseurs
  public List getLinks()
  {
    return fLinksList;
  }
  
  /**
   * Package-private, called by the loader in this package.
   */
  void xAddLink(IAgtData pPathDialogPage)
  {
    fLinksList.add(pPathDialogPage);
  }

  // Représentation classe Java
  @Override
  protected Class getDefaultAgtClass()
  {
    return HAgentGroupPages.class;
  }

}
