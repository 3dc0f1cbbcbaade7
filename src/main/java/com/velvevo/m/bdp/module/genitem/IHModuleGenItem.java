package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Module de génération d'item : remplit l'item (attributs, liens, problèmes) à partir du contenu de sa ressource
 * principale, lors de la sauvegarde (voir HModuleSave).
 */
public interface IHModuleGenItem extends IHModule {

  /**
   * Type de contenu attendu par le module : 2 pour le DOM de la ressource XML, toute autre valeur pour le flux binaire.
   */
  public int hGetParametersType();

  /**
   * Remplit l'item à partir du DOM de la ressource (type de paramètres 2).
   */
  public void hFillItem(IItem pItem, Document pDom) throws Exception;

  /**
   * Remplit l'item à partir du flux de la ressource (null si elle n'a pas de contenu).
   */
  public void hFillItem(IItem pItem, InputStream pStream) throws Exception;
}
