package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;

/**
 * Source de la liste des packs installés dans le serveur.
 */
public interface IPackMgr {

  /**
   * Returns the pack built from the stream; its status and error level are read through IPack.
   */
  public IPack installPack(InputStream pIn, boolean pThrowExceptionIfPackExists) throws Exception;
  
  public void uninstallPack(IPack pPack) throws Exception;

  public IPack getPack(String pIdPack) throws Exception;

  public List<IPack> listAllPacks(List<IPack> pList) throws Exception;

  /**
   * Trouve la première ressource correspondant aux paramètres spécifiés.
   * @param pUri L'uri de la ressource.
   * @param pLang La langue de la ressource.
   * @param pMinVersion La version minimale de la ressource à trouver.
   * @param pMaxVersion La version maximale de la ressource à trouver.
   * 
   * @return La première ressource trouvée ou null
   */
  public IRes findRes(String pUri, String pLang, ScVersion pMinVersion, ScVersion pMaxVersion);

  /**
   * Trouve la définition type correspondant aux paramètres.
   * @param pkey
   * @param plang
   * @param pMiVersion
   * @param pMaxVersion
   * @param pIsOption
   * @return la définition type correspondante ou null
   */
  public IWspTypeDef findWspTypeDef(String pkey, String plang, ScVersion pMiVersion, ScVersion pMaxVersion, boolean pIsOption);
  /**
   * Cherche l'ensemble des options dont le TypeDef désigné est le parent.
   * @return list of {@linkplain IWspOptionDef}
   */
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentKey, String pParentLang, ScVersion pParentVersion);
  /**
   * Recherche les derniers {@linkplain IWspTypeDef} disponibles.
   */
  public List<IWspTypeDef> findLatestWspTypeDef();

  /**
   * Registered listeners receive onPackUpdate with addedPack or removedPack.
   */
  public void addPackListener(IPackListener pListener);

  public void removePackListener(IPackListener pListener);

  /**
   * PackContentHandler calls createResLoader on this manager for every res element, so it must be
   * set before a descriptor is parsed.
   */
  public IResMgr getUpdtResMgr();

  public void setUpdtResMgr(IResMgr pResMgr);

  public void initPackMgr() throws Exception;

}
