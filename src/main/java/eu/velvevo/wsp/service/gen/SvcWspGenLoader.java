/*
 * Handles the root element of a generation-service definition: it reuses the SvcWspGen already
 * registered under the "code" attribute or creates and declares a new one, then applies the
 * optional "shared" flag. Every other element goes to the base loader.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcWspGenLoader extends SvcWspBaseLoader
{
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception
  {
    boolean vResult = true;
    if(isRootElt())
    {
      String vCode = pAttributes.getValue("code");
      try
      {
        IService vSvc = fUnivers.getService(vCode);
        // An existing SvcWspGen under this code is reused rather than replaced, so the settings
        // below land on the instance already in the universe.
        if(vSvc != null && vSvc instanceof SvcWspGen)
          fCurrentService = (SvcWspGen) vSvc;
        else {
          fCurrentService = new SvcWspGen();
          fCurrentService.declareInUniverse(fUnivers, vCode);
        }
      }
      catch(Exception e)
      {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource.getSrcUri());
      }
      // An absent "shared" attribute leaves fSharedGen unchanged; with Boolean.parseBoolean, any
      // value other than "true" (case-insensitive) sets it to false.
      String vShared = pAttributes.getValue("shared");
      if(vShared != null)
        ((SvcWspGen) fCurrentService).fSharedGen = Boolean.parseBoolean(vShared);
    }
    else
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return vResult;
  }

}
