package com.velvevo.m.bdp.module.fulltext;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.search.exp.FuzzyResults;

import eu.velvevo.wsp.item.IItemDef;

/**
 * Module de recherche plein texte d'un type d'item.
 */
public interface IModuleFullText extends IHModule {

  /**
   * Cherche les textes pTextSearch dans le contenu de l'item.
   *
   * @param pAddResults true si les extraits trouvés doivent être joints au résultat
   * @return le score et les extraits, null si l'item ne correspond pas
   */
  public FuzzyResults match(IItemDef pItemDef, String[] pTextSearch, FullTextOptions pOptions, boolean pAddResults) throws Exception;
}
