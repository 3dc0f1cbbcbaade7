/*
 * Describes an option definition inside a pack. An option is a type definition that also names a
 * parent type by key and language, with an optional version range. It also holds lists of other
 * option keys that it requires, excludes or applies on. The setters fill these values and the
 * getters read them back. findParent resolves the parent through the pack's manager, and writeJson
 * emits the inherited fields plus the option fields, marked with isOption true.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.util.List;

public class WspOptionDef extends WspTypeDef implements IWspOptionDef{

  protected String fNature = null;
  protected String fParentKey = null;
  /**
   * Both parent version bounds start as the undefined version, which means no bound; writeJson
   * leaves an undefined bound out of its output.
   */
  protected ScVersion fParentMinVersion = ScVersion.UNDEFINED_VERSION;
  protected ScVersion fParentMaxVersion = ScVersion.UNDEFINED_VERSION;
  protected String fParentLang = null;
  /**
   * The key lists default to null and are stored and returned as the same list reference given to
   * the setter.
   */
  protected List<String> fRequireOptionsKeys = null;
  protected List<String> fIncompatibleOptionsKeys = null;
  protected List<String> fApplyOnOptionsKeys = null;

  public WspOptionDef(Pack pPack){
    super(pPack);
  }
  
  @Override
  public String getNature(){
    return fNature;
  }
  
  @Override
  public String getParentKey(){
    return fParentKey;
  }
  
  @Override
  public ScVersion getParentMinVersion(){
    return fParentMinVersion;
  }
  
  @Override
  public ScVersion getParentMaxVersion(){
    return fParentMaxVersion;
  }
  
  @Override
  public String getParentLang(){
    return fParentLang;
  }
  
  @Override
  public List<String> getRequireOptionsKeys(){
    return fRequireOptionsKeys;
  }

  @Override
  public List<String> getIncompatibleOptionsKeys(){
    return fIncompatibleOptionsKeys;
  }

  @Override
  public List<String> getApplyOnOptionsKeys(){
    return fApplyOnOptionsKeys;
  }

  @Override
  public boolean isOption(){
    return true;
  }
  
  /**
   * 
   * @return Le WspTypeDefinition parent de cet objet WspOptionDefinition
   */
  @Override
  public IWspTypeDef findParent(){
    // The lookup is delegated to the pack's manager, passing the parent key and language, then the
    // max bound before the min bound.
    return fPack.fPackMgr.findWspTypeDef(fParentKey, fParentLang, fParentMaxVersion, fParentMinVersion);
  }

  @Override
  public void writeJson(IJsonSerializer pJson) throws Exception{
    pJson.startObject();
    // Unlike the base class output, this object carries isOption true, which sets option entries
    // apart from plain type entries.
    pJson.key("isOption").valBoolean(true);
    pJson.key("key").valString(fKey);
    // lang is written as a JSON null when unset, while the other string keys go through valString.
    pJson.key("lang").valStringOrNull(fLang);
    pJson.key("uri").valString(fUri);
    pJson.key("title").valString(fTitle);
    pJson.key("version").valString(fVersion.toString());
    pJson.key("nature").valString(fNature);
    pJson.key("parentKey").valString(fParentKey);
    // Optional parent fields are written only when set: an undefined version bound or a null
    // parent language produces no key at all.
    if(!fParentMinVersion.isUndefined()){
      pJson.key("parentMinVersion").valString(fParentMinVersion.toString());
    }
    if(!fParentMaxVersion.isUndefined()){
      pJson.key("parentMaxVersion").valString(fParentMaxVersion.toString());
    }
    if(fParentLang != null){
      pJson.key("parentLang").valString(fParentLang);
    }
    pJson.endObject();
  }
  
  public void setNature(String pNature){
    fNature = pNature;
  }

  public void setParentKey(String pParentKey){
    fParentKey = pParentKey;
  }

  public void setParentMinVersion(ScVersion pParentMinVersion){
    fParentMinVersion = pParentMinVersion;
  }

  public void setParentMaxVersion(ScVersion pParentMaxVersion){
    fParentMaxVersion = pParentMaxVersion;
  }

  public void setParentLang(String pParentLang){
    fParentLang = pParentLang;
  }
  
  public void setRequireOptionsKeys(List<String> pRequireOptionsKeys){
    fRequireOptionsKeys = pRequireOptionsKeys;
  }

  public void setIncompatibleOptionsKeys(List<String> pIncompatibleOptionsKeys){
    fIncompatibleOptionsKeys = pIncompatibleOptionsKeys;
  }

  public void setApplyOnOptionsKeys(List<String> pApplyOnOptionsKeys){
    fApplyOnOptionsKeys = pApplyOnOptionsKeys;
  }

  
}
