package eu.velvevo.wsp.res;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.util.xml.IObjectLoader;

/**
 * Gestionnaire des ressources locales.
 */
public interface IResMgr {

  /**
   * Ressource locale de clé pKey et de langue pLang la plus récente dont la version est comprise entre pMinVersion et pMaxVersion,
   * null si aucune.
   */
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion);

  /**
   * Listeners get onLocalResUpdate calls; for session events the key, language and version are
   * null.
   */
  public void addLocalResListener(IResListerner pListener);

  /** Chargeur d'une déclaration de ressource (élément XML). */
  public IObjectLoader<IRes> createResLoader();
}
