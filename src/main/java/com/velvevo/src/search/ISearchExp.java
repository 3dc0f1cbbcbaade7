package com.velvevo.src.search;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Définit une expression pouvant être utilisée dans une requête {@link ISearchRequest}.
 * L'expression est évaluée via des objets {@link ISearchExecutableExp} produits par des {@link ISearchExecutor}.
 *
 */
public interface ISearchExp{

  /**
   * @return l'ID de l'expression
   */
  public String getIdExp();

  /**
   * Initialise l'expression depuis une définition XML.
   * @param pAttributes
   * @throws Exception
   */
  public IFragmentSaxHandler initFromXml(Attributes pAttributes) throws Exception;

  /**
   * Accepte une {@link IExpVisitor} pour la parcourrir.
   * @param pVisitor
   * @throws Exception
   */
  public boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception;
  
  /**
   * Interface adaptée au visitors pour aller parcourir les expressions filles.
   *
   */
  public interface IExpVisitor{
    /**
     * Appelée par {@link ISearchExp#acceptExpVisitor(IExpVisitor)}
     * @param pExp
     * @throws Exception
     */
    boolean visitExp(ISearchExp pExp) throws Exception;
  }
}
