package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base des modules : le type d'objet propriétaire et le code du module dans ce type.
 */
public class HModule implements IHModule {

  protected IObjectType.IObjectTypeInternal fType;

  protected String fCdModule;

  /**
   * Both values are kept as given, and this class never changes them.
   */
  public HModule(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    fType = pType;
    fCdModule = pCdModule;
  }

  public IObjectType.IObjectTypeInternal getType() {
    return fType;
  }

  public String hGetCodeModule() {
    return fCdModule;
  }

  /**
   * Rien à lier par défaut.
   */
  @Override
  public void wLinkModules() {
  }

  @Override
  public String toString() {
    // Gives text such as <module code="identif" class="..."/>, naming the concrete subclass.
    return "<module code=\"" + fCdModule + "\" class=\"" + getClass().getName() + "\"/>";
  }
}
