package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.s.co.transform.HTransformParams;

import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base des modules de facette d'un type d'item.
 */
public abstract class Facet extends HModule implements IFacet {

  /**
   * Paramètres appliqués quand l'appelant n'en donne pas (peut être null).
   */
  protected HTransformParams fDefaultParams;

  public Facet(IObjectType.IObjectTypeInternal pType, String pCdModule, HTransformParams pDefaultParams) {
    super(pType, pCdModule);
    fDefaultParams = pDefaultParams;
  }

  /**
   * Les facettes sont portées par des types d'item.
   */
  @Override
  public IItemType.IItemTypeInternal getType() {
    // Throws ClassCastException if the module was built with an object type that is not an item
    // type.
    return (IItemType.IItemTypeInternal) fType;
  }

}
