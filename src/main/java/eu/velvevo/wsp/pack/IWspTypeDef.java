package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonisable;

import java.util.List;

/**
 * Spécification de wsp ou shared mémorisée dans un pack.
 */
public interface IWspTypeDef extends IJsonisable {

  /**
   * Values are taken straight from descriptor attributes and are null when the attribute is
   * absent.
   */
  public String getUri();
  public String getKey();
  public String getLang();
  public String getTitle();
  /**
   * Parsed from the version attribute, with zero numbers set to undefined, then locked.
   */
  public ScVersion getVersion();
  /**
   * True pour les options de wsp et false pour les WspTypeDef
   */
  public boolean isOption();

  public String getKeyResWspType();

  /**
   * Recherche les options de Ateliers ou de Shareds.
   * 
   * @return la liste des options
   */
  public List<IWspOptionDef> findOptions();
  
  /**
   * @return le pack contenant ce WspTypeDef
   */
  public IPack getPack();

}
