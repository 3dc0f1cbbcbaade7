package com.velvevo.m.bdp.module;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base des chargeurs de modules : handler SAX d'un fragment de la définition d'un type d'objet. Le type est fixé
 * par setObjectType avant que le chargeur soit installé sur l'élément ; chaque sous-classe crée ou complète ses
 * modules dans xStartElement et les enregistre dans fType (setModule).
 */
public abstract class HModuleLoader extends FragmentSaxHandlerBase {

  /** Le type d'objet en cours de chargement. */
  protected IObjectType.IObjectTypeInternal fType = null;

  /**
   * Must be called before the module element is parsed. Subclasses such as HModuleIdentifLoader
   * use fType in xStartElement without a null check.
   */
  public void setObjectType(IObjectType.IObjectTypeInternal pType) {
    fType = pType;
  }

}
