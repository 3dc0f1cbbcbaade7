package com.velvevo.m.bdp.itemcontent;

import java.io.InputStream;

/**
 * Une ressource d'un item avec son contenu.
 */
public interface IHResource extends IHResourceDef {

  /** Le flux du contenu, null pour un dossier. */
  public InputStream hGetInputStream();

  /** Le type MIME du contenu, null s'il n'est pas connu. */
  public String hGetContentType();

}
