package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Save step of an item type. hFillItem only builds the item. hValidateItem also saves it in the
 * given transaction without writing content. hSaveItem also writes the content and saves the item,
 * in a new transaction when none is given. isUnknownStream decides storage when writing to the
 * source directory.
 */
public interface IHModuleSave extends IHModule {

  /**
   * Remplit et retourne l'item correspondant à la ressource tel que défini dans ce module (artefact) de fichier.
   *
   * @param pPreviousItemDef itemDef existant pour la ressource
   * @param pUriRes       uri de la ressource, peut être l'uri de l'itemDef d'entree si c'est ce dernier qu'il faut declarer.
   * @param pStreamHandler l'handler permettant de recuperer le contenu de la ressource
   */
  IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception;

  /**
   * Remplit l'item correspondant à la ressource (uri d'entree), puis commit l'item dans la base de donnée.
   *
   * @param pPreviousItemDef itemDef existant pour la ressource
   * @param pStreamHandler l'handler permettant de recuperer le contenu ressource
   * @param pClientId le client à l'origine de la mise à jour
   */
  IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception;

  /**
   * Remplit l'item correspondant à la ressource (ou toute autre uri pointant vers la même ressource), puis le commit dans la base de donnée et l'écriture du contenu.
   *
   * @param pPreviousItemDef itemDef existant pour la ressource
   * @param pUriRes       uri de la ressource, peut être l'uri de l'itemDef d'entree si c'est ce dernier qu'il faut declarer.
   * @param pStreamHandler l'handler permettant de recuperer le contenu ressource
   * @param pClientId le client à l'origine de la mise à jour
   * @param pTrans        Transaction persistante à utiliser. null s'il en faut une générer.
   */
  public IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;

  /**
   * Lors d'un mode d'écriture vers le répertoire source, permet de définir si la ressource concernée sera stockée en tant qu'unknown stream ou pas.
   */
  public boolean isUnknownStream(IItemDef pItem, String pSrcUri);
}
