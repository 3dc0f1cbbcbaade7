package com.velvevo.m.bdp.item;

import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Requête de base sur le réseau des items : suit les liens dans un sens, filtrés sur leur nom.
 */
public interface IHReqItNetBase extends IHReqItNet {

  /** Liens descendants : les items pointés par l'item. */
  public static final int DIR_DESC = 1;

  /** Liens ascendants : les items qui pointent l'item. */
  public static final int DIR_ASC = -1;

  /**
   * @param pDir DIR_DESC (1) ou DIR_ASC (-1).
   * @param pLinkNameFilter filtre sur les noms de lien, null pour tous les liens.
   */
  public void setFilters(int pDir, IPredicate<String> pLinkNameFilter);

}
