package com.velvevo.m.bdp.module.fullxpath;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.search.exp.FuzzyResults;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.wsp.item.IItemDef;

/**
 * Module de recherche par XPath dans le contenu d'un type d'item.
 */
public interface IModuleFullXPath extends IHModule {

  /**
   * Evalue pXPathSearch sur le contenu de l'item.
   *
   * @param pXPathPreview XPath des extraits à joindre au résultat, peut être null
   * @return le score et les extraits, null si l'item ne correspond pas
   */
  public FuzzyResults matchXPath(IItemDef pItemDef, XPath pXPathSearch, XPath pXPathPreview, XPathContext pXPathContext) throws Exception;
}
