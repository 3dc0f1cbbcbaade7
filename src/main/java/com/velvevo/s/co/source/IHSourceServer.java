package com.velvevo.s.co.source;

/**
 * Fournisseur d'éléments de source par uri.
 */
public interface IHSourceServer {

  /**
   * @return l'élément d'uri pUri ("" : ce serveur lui-même), IHSourceElem.NULL s'il n'existe pas
   */
  public IHSourceElem hFindElemByUri(String pUri) throws Exception;

  /**
   * Does nothing in HSource. hIsUpdated calls it before reading dates.
   */
  public void hRefresh() throws Exception;
}
