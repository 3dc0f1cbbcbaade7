/*
 * Declares the service that installs, uninstalls, looks up and lists packs, finds resources and
 * workspace type or option definitions by key and versions, and notifies registered pack
 * listeners.
 */
package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;

public interface IPackMgr {
  
  public IPack installPack(InputStream pInputStream, boolean pGlobalPack) throws Exception;
  
  public void uninstallPack(IPack pPack) throws Exception;
  
  public IPack getPack(String pIdPack) throws Exception;
  
  public List<IPack> listAllPacks(List<IPack> pList) throws Exception;
  
  public IRes findRes(String pIdRes, String pIdTypeWsp, ScVersion pSynchroVersion, ScVersion pFrmwkVersion);
  public IWspTypeDef findWspTypeDef(String pIdWspTypeDef, String pIdTypeWsp, ScVersion pSynchroVersion, ScVersion pFrmwkVersion);
  
  public List<IWspOptionDef> findWspOptionDefForParent(String pKeyTypeSyst, String pLngTypeSyst, ScVersion pVersionSyst);
  
  public List<IWspTypeDef> findLatestWspTypeDef();
  
  public void addPackListener(IPackListener pListener);
  public void removePackListener(IPackListener pListener);
  
  /**
   * PackContentHandler asks this resource manager for a loader at each res element, so it has to
   * be set before a pack descriptor is parsed.
   */
  public IResMgr getUpdtResMgr();
  
  public void setUpdtResMgr(IResMgr pResMgr);
  
  public void initPackMgr() throws Exception;
}
