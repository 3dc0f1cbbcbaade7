package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;

import java.util.List;

/**
 * The parent key, lang and version range identify the type definition this option applies to.
 * isOption is true for these.
 */
public interface IWspOptionDef extends IWspTypeDef {

  /**
   * Clé du TypeDef parent.
   */
  public String getParentKey();

  public String getParentLang();

  /**
   * Parsed from parentMinVersion, locked but without turning zero numbers into undefined, unlike
   * getVersion.
   */
  public ScVersion getParentMinVersion();

  public ScVersion getParentMaxVersion();

  public IWspTypeDef findParent();

  public String getNature();

  /**
   * @return liste des clé de requiredOption ou null si inexistant
   */
  public List<String> getRequireOptionsKeys();

  /**
   * Une option peut-être compatible ou (et) incompatible avec d'autre options. Cette méthode retourne la liste des options incompatibles
   * (éléments icompatibleOption).
   * 
   * @return liste des clé d'incompatibleOption ou null si inexistant
   */
  public List<String> getIncompatibleOptionsKeys();

  /**
   * @return liste des clé d'applyOnOption ou null si inexistant
   */
  public List<String> getApplyOnOptionsKeys();

}
