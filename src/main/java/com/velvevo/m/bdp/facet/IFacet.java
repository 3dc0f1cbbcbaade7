package com.velvevo.m.bdp.facet;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Module de facette : une vue calculée d'un item (ou d'un sous-item), retournée comme un noeud source.
 */
public interface IFacet {

  /**
   * @param pSrcItem le noeud de l'item.
   * @param pIdSubItem l'id du sous-item, null pour l'item lui-même.
   * @param pParams les paramètres de la facette (peut être null).
   * @return le noeud de la facette, null si elle ne peut être produite.
   */
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, HTransformParams pParams) throws Exception;

}
