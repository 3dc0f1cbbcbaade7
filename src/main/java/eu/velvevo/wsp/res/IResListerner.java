package eu.velvevo.wsp.res;

import com.velvevo.m.bdp.item.fs.LocalResEventType;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * Ecoute les mises à jour des ressources locales d'un {@link IResMgr}.
 */
public interface IResListerner {

  /**
   * @param pKey, pLang, pVersion La ressource concernée (null pour les évènements de session).
   * @return true si l'évènement a été pris en compte.
   */
  public boolean onLocalResUpdate(LocalResEventType pLocalResEventType, String pKey, String pLang, ScVersion pVersion);
}
