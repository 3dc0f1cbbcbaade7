package com.velvevo.m.bdp.itemcontent;

import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;

/**
 * Accès au contenu des items d'un dépôt : lecture (éventuellement transformée) et écriture des ressources d'un item.
 * pUriRes désigne une ressource de l'item ("/img.png"), null ou "" pour le contenu principal.
 */
public interface IHContentAccess {

  /**
   * Reads resource pUriRes of the item, or its main content when pUriRes is null or "". The result
   * may be transformed through pTransforms.
   */
  public InputStream hReadStream(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception;

  /**
   * @return le chemin du fichier qui porte la ressource (transformée), null s'il n'y en a pas.
   */
  public String hGetUrlFileFormat(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception;

  /**
   * This takes the same arguments as hReadStream and gives the definition of the resource it would
   * read.
   */
  public IHResourceDef hGetResourceDef(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception;

  /**
   * This takes the same arguments as hReadStream and gives the resource it would read.
   */
  public IHResource hGetResource(IItemDef pItemDef, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception;

  /**
   * Ecrit la ressource pUriRes de l'item : un fichier de contenu pContent, ou un dossier si pContent est null.
   */
  public void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception;

  /**
   * Transforme un item stocké comme un fichier en dossier, le contenu devenant la ressource pNewUriRes.
   * 
   * @return false si l'item n'était pas un fichier.
   */
  public boolean hTransformItem2MultiRes(IItemDef pItemDef, IHTransaction pTransaction, String pNewUriRes) throws Exception;

}
