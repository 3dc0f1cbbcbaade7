/*
 * Holds a workspace type definition within a pack: key, language, URI, title, version and a
 * resource type key, all filled through setters. findOptions asks the pack's manager for the
 * option definitions attached to this type, and writeJson emits the descriptive fields as one JSON
 * object. WspOptionDef extends it and overrides isOption and writeJson.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.util.List;

public class WspTypeDef implements IWspTypeDef{
  /**
   * Owning pack; its manager serves the lookup in findOptions.
   */
  protected Pack fPack;
  
  protected String fKey = null;
  protected String fLang = null;
  protected String fUri = null;
  protected String fTitle = null;
  /**
   * Starts as the undefined version rather than null, so writeJson can call toString even if
   * setVersion was never called.
   */
  protected ScVersion fVersion = ScVersion.UNDEFINED_VERSION;
  protected String fKeyResWspType = null;

  
  public WspTypeDef(Pack pPack){
    fPack = pPack;
  }
  
  @Override
  public String getKey(){
    return fKey;
  }
  
  @Override
  public String getLang(){
    return fLang;
  }

  @Override
  public String getUri(){
    return fUri;
  }

  @Override
  public String getTitle(){
    return fTitle;
  }

  @Override
  public ScVersion getVersion(){
    return fVersion;
  }
  
  @Override
  public String getKeyResWspType(){
    return fKeyResWspType;
  }


  @Override
  public IPack getPack(){
    return fPack;
  }

  @Override
  public boolean isOption(){
    return false;
  }
  
  @Override
  public List<IWspOptionDef> findOptions(){
    // Delegates to the pack manager, matching on this type's key, language and version.
    return fPack.fPackMgr.findWspOptionDefForParent(fKey, fLang, fVersion);
  }
  

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception{
    pJson.startObject();
    //-- La key
    pJson.key("key").valString(fKey);
    // The language may be null and is then written as a JSON null; the resource type key is never
    // written.
    pJson.key("lang").valStringOrNull(fLang);
    //-- L'uri
    pJson.key("uri").valString(fUri);
    //-- Le title
    pJson.key("title").valString(fTitle);
    //-- La fVersion
    pJson.key("version").valString(fVersion.toString());
    pJson.endObject();
  }
  
  public void setKey(String pKey){
    fKey = pKey;
  }

  public void setLang(String pLang){
    fLang = pLang;
  }

  public void setUri(String pUri){
    fUri = pUri;
  }

  public void setTitle(String pTitle){
    fTitle = pTitle;
  }

  public void setVersion(ScVersion pVersion){
    fVersion = pVersion;
  }
  
  public void setKeyResWspType(String pKeyResWspType){
    fKeyResWspType = pKeyResWspType;
  }

}
