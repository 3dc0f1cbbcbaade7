/*
 * Stores fixed text only after SystemPropsParser.replaceProps has rewritten it, for both the
 * agent-type and the service setters; references kept as source nodes skip this step.
 */
package com.velvevo.m.co.donnee;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.core.agt.IAgtType;
import eu.velvevo.core.service.IService;

public class WDonneeFixeSystemProps extends WDonneeFixe{
  
  protected final void xSetStaticValue(IAgtType pCompType, String pValue) throws Exception{
    super.xSetStaticValue(pCompType, SystemPropsParser.replaceProps(pValue));
  }

  protected final void xSetStaticValue(IService pService, String pValue) throws Exception{
    super.xSetStaticValue(pService, SystemPropsParser.replaceProps(pValue));
  }

}
