package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Module "system.xul" d'un type d'item : le package XUL et le modèle d'édition que le client utilise pour ce type
 * (envoyés par la liste des types d'items, attributs "pack" et "model"). Chargé par {@link HModuleXulLoader} :
 * 
 * <pre>
 * &lt;module type="com.velvevo.m.bdp.module.xul.HModuleXulLoader" code="system.xul" package="" model=""/&gt;
 * </pre>
 */
public class HModuleXul extends HModule {

  /**
   * Null until a package attribute is read; an inherited value stays unless a later declaration
   * sets one.
   */
  protected String fPackage = null;

  protected String fModel = null;

  public HModuleXul(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  /**
   * @return le package XUL du type, null s'il n'est pas déclaré.
   */
  public String hGetPackage(IHTransaction pTransaction) throws Exception {
    // The transaction is not consulted; the value is fixed at load time.
    return fPackage;
  }

  /**
   * @return le modèle d'édition du type, null s'il n'est pas déclaré.
   */
  public String hGetModel(IHTransaction pTransaction) throws Exception {
    return fModel;
  }

  public void xSetPackage(String pPackage) {
    fPackage = pPackage;
  }

  public void xSetModel(String pModel) {
    fModel = pModel;
  }
}
