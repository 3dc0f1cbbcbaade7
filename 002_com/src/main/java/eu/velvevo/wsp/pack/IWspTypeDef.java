/*
 * Describes a workspace type or option definition of a pack: uri, key, language, title, version
 * and a resource key, serialisable to JSON.
 */
package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonisable;

import java.util.List;

public interface IWspTypeDef extends IJsonisable {
  public String getUri();
  
  public String getKey();
  
  public String getLang();
  
  public String getTitle();
  
  public ScVersion getVersion();
  
  public boolean isOption();
  
  public String getKeyResWspType();
  
  public List<IWspOptionDef> findOptions();
}
