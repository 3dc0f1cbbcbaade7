package com.velvevo.m.bdp.itemcontent;

import java.util.Date;

/**
 * Description d'une ressource d'un item : son uri dans l'item ("." pour le contenu principal), sa nature, sa date,
 * sa taille et les droits de l'utilisateur sur elle.
 */
public interface IHResourceDef {

  /**
   * Uri of the item that owns this resource.
   */
  public String hGetUriItem();

  /**
   * Uri of the resource within the item, "." naming the main content.
   */
  public String hGetUriRes();

  public boolean hIsFolder();

  public Date hGetLastModif();

  /**
   * Size of the resource's content.
   */
  public long hGetLength();

  public int hGetRights();

}
