package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.property.HStringProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Base des properties : un code, un nom affiché par niveau et le loader de chaque niveau.
 * Les sous-classes ont un constructeur (String pCode) (instanciation par HPropertiesMgr).
 */
public abstract class HPropertiesAbstract implements IHProperties {

  protected String fCode = null;

  /** Noms affichés par niveau (le plus haut niveau en tête). */
  protected HStringProperty fDisplayName = null;

  /** Loader par niveau. */
  protected Map<Integer, HPropertiesLoaderAbstract> fLoaders = new HashMap<Integer, HPropertiesLoaderAbstract>();

  /**
   * This must stay public, because HPropertiesMgr finds it through getConstructor, which sees
   * public constructors only.
   */
  public HPropertiesAbstract(String pCode) {
    fCode = pCode;
  }

  @Override
  public String hGetCode() {
    return fCode;
  }

  @Override
  public void hSetDisplayName(String pDisplayName, int pLevel) {
    // The first call creates the property. Later calls merge the name for pLevel through hUpdate.
    fDisplayName = (fDisplayName == null) ? new HStringProperty(pDisplayName, pLevel) : HStringProperty.hUpdate(fDisplayName, pDisplayName, pLevel);
  }

  @Override
  public void hSetLoader(HPropertiesLoaderAbstract pLoader, int pLevel) {
    synchronized (fLoaders) {
      // There is one loader per level. Setting a level again replaces the previous loader.
      fLoaders.put(Integer.valueOf(pLevel), pLoader);
    }
  }

  @Override
  public String toString() {
    return "<properties type=\"" + hGetTypeCode() + "\" code=\"" + fCode + "\"/>";
  }
}
