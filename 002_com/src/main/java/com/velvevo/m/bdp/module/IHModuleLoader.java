package com.velvevo.m.bdp.module;

import com.velvevo.m.bdp.itemtype.HItemType;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Chargeur d'un module déclaré dans la définition d'un type d'item (tag "module" de XItemTypeSaxHandler) : la
 * classe nommée par l'attribut "type" est instanciée, reçoit le type d'item puis s'installe sur le parser pour
 * lire le contenu de l'élément.
 */
public interface IHModuleLoader {

  public void hSetItemType(HItemType pItemType);

  public void hInitSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

}
