package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.transaction.IHTransaction;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

/**
 * Module de sauvegarde d'un item.
 * 
 */
public interface IHModuleSave extends IHModule {
  
  /**
   * Remplit un nouvel item à partir du stream, sans le sauvegarder.
   * @param pPreviousItemDef : l'item précédent
   * @param pUriRes : uri de la resource parent de l'item
   * @param pStreamHandler : handler du stream de la resource principale
   * @return L'item rempli
   */
  IItem hFillItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler) throws Exception;
  
  /**
   * Valider l'item, les problèmes seront enregistrés sur les ressources
   * 
   * @param pPreviousItemDef : l'item précédent
   * @param pStreamHandler : handler du stream de la resource principale
   * @param pClientId : id de la source ayant lancé l'action.
   * @param pTransaction : transaction courante
   * @return L'item modifie
   */
  IItem hValidateItem(IItemDef pPreviousItemDef, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTransaction) throws Exception;
  
  /**
   * Perennise l'item dans la BDD, et éventuellement dans le projet.
   * @param pPreviousItemDef : l'item précédent, son srcNode doit avoir été setté au préalable.
   * @param pUriRes : uri de la resource parent de l'item, null si l'on renomme un item
   * @param pStreamHandler : handler du stream de la resource principale
   * @param pClientId : id de la source ayant lancé l'action.
   * @param pTrans : transaction courante, null si elle ne court pas actuellement
   * @return L'item crée 
   */
  IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;
  
  /**
   * Indique si le stream est connu ou non du type d'item associé au module.
   * @param pItem l'item qui sera crée à la sauvegarde
   * @param pSrcUri
   * @return true si le stream est inconnu
   */
  boolean isUnknownStream(IItemDef pItem, String pSrcUri);

  /**
   * Sauver les liens contenus dans la description (ressource structurée) de l'item, s'il y en a.
   * 
   * @param pForceReset Provoque un éventuelle écriture de DATAKEY_ITEMOBJECT = null sur l'ensemble des partie de l'item.
   * Il devient possible (post save vide) de cibler les liens restants vers l'item et donc de les supprimer.
   */
  void saveLinks(IItem pItem, boolean pForceReset) throws Exception;

}
