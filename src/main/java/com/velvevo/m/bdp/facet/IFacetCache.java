package com.velvevo.m.bdp.facet;

import com.velvevo.s.co.transform.HTransformParams;

import eu.velvevo.wsp.item.IItemDef;

import java.io.File;

/**
 * Cache disque du résultat d'une facette, invalidé par les dates des items dont il dépend.
 * <p>Usage : si isUpToDate() retourne false, le producteur écrit dans getFileCache(), déclare ses dépendances
 * (addDependance) puis appelle saveCache() ou, en cas d'échec, cancelCache().
 */
public interface IFacetCache {

  public File getFileCache() throws Exception;

  public boolean isUpToDate() throws Exception;

  /**
   * Call only after the file has been written and every dependency has been added.
   */
  public void saveCache() throws Exception;

  public void cancelCache();

  /**
   * Call once for each item or sub-item read to produce the result, with its last update date.
   */
  public void addDependance(IItemDef pItem, String pIdSubItem, HTransformParams pFacetParams, long pLastUpdt) throws Exception;

}
