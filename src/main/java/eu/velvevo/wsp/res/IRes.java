package eu.velvevo.wsp.res;

import eu.velvevo.commons.initapp.ScVersion;

import java.io.File;

/**
 * Ressource (modèle d'atelier, mise à jour...) identifiée par une clé, une langue et une version.
 */
public interface IRes {

  /**
   * The key alone does not pick one resource: getAvailableRes looks up the same key under another
   * language and version.
   */
  public String getKey();

  public String getLang();

  public ScVersion getVersion();

  /** Fichier local de la ressource, null si elle n'est pas (encore) disponible localement. */
  public File getLocalFile();

  /**
   * Ressource de même clé disponible pour la langue pLang et compatible avec la version pVersion, null si aucune.
   */
  public IRes getAvailableRes(String pLang, ScVersion pVersion) throws Exception;
}
