package com.velvevo.s.fw.properties;

/**
 * Loader d'un niveau de properties, configuré par une chaine de paramètres (url, fichier, méthode...).
 */
public abstract class HPropertiesLoaderAbstract {

  protected String fParameters = null;

  /**
   * The meaning depends on the subclass. The value is null until set, and HLoaderFromStaticMethod
   * rejects null.
   */
  public void hSetParameters(String pParameters) {
    fParameters = pParameters;
  }

  public String hGetParameters() {
    return fParameters;
  }

  /** Charge le niveau pLevel de pProperties. */
  public abstract void hLoad(IHProperties pProperties, int pLevel) throws Exception;
}
