package com.velvevo.s.fw.properties;

/**
 * Loader de properties depuis un fichier texte (le fichier est nommé par les paramètres du loader), dont
 * l'entête porte le code de type des properties.
 */
public abstract class HPropertiesLoaderTextFileAbstract extends HPropertiesLoaderAbstract {

  /**
   * Ouvre le fichier et lit son entête, qui doit être celle du type de pProperties.
   */
  public HTextFileReader hOpenAndReadHeader(IHProperties pProperties) throws Exception {
    // The parameters are used as the file name, so they must be set before opening.
    return new HTextFileReader(hGetParameters(), pProperties.hGetTypeCode());
  }

  /**
   * Crée (ou remplace) le fichier et écrit son entête pour le type de pProperties et la version pVersion.
   */
  public HTextFileWriter hOpenAndWriteHeader(IHProperties pProperties, String pVersion) throws Exception {
    return new HTextFileWriter(hGetParameters(), pProperties.hGetTypeCode(), pVersion);
  }

  /** Sauve le niveau pLevel de pProperties. */
  public abstract void hSave(IHProperties pProperties, int pLevel) throws Exception;
}
