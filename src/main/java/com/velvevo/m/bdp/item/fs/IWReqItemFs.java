package com.velvevo.m.bdp.item.fs;

/**
 * Handler de requete permettant de parcourir les items un par un.
 */
public interface IWReqItemFs {

  /** A l'initialisation du handler de requete */
  XItemCache wInitRequest(HWorkspaceFs pWorkspace) throws Exception;

  /**
   * A chaque appel de cette méthode on renvoie l'item suivant de la requete.
   */
  XItemCache wGetNext() throws Exception;

}
