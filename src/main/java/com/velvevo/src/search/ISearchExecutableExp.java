package com.velvevo.src.search;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Activation d'une {@link ISearchExp}.
 * Une activation peut être utilisée plusieurs fois via {@link #search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)}.
 *
 */
public interface ISearchExecutableExp{
  
  /**
   * @return l'executor qui a produit l'ISearchExecutableExp.
   */
  public ISearchExecutor getExecutor();
  
  /**
   * @return vrai si les résutlat de la requête peuvent être accédés directement via la méthode {@link #search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)}
   * @throws Exception
   */
  public boolean isSearchable() throws Exception;
  
  /**
   * @return vrai si l'expression peut être exécutée en mode {@link ExecMode#complementarySearch}.
   * @throws Exception
   */
  public boolean isComplementarySearchable() throws Exception;
  
  /**
   * Demande à ce que la donnée de clé pDataKey puisse être récupérée depuis les lignes de résultat.
   * @param pDataKey
   * @return vrai si la donnée est fournie par cette expression.
   */
  boolean provideData(String pDataKey);

  /**
   * Opérations de compilation requises pour mettre l'instance en état d'être exécutée.
   * @param pMode état dans lequel on doit mettre l'expression avant de la compiler.
   * @throws Exception
   */
  void compile(ExecMode pMode) throws Exception;

  /**
   * Chosen by compile before execution; it decides which of match or search the instance is ready
   * for.
   */
  public static enum ExecMode{
    /**
     * Prêts à exécuter {@link ISearchExecutableExp#match(com.velvevo.src.search.ISearchContext.ISearchContextInternal)}.
     */
    match, 
    /**
     * Prêts à exécuter {@link ISearchExecutableExp#match(com.velvevo.src.search.ISearchContext.ISearchContextInternal)}.
     */
    matchFalse,
    /**
     * Prêts à exécuter {@link ISearchExecutableExp#search(com.velvevo.src.search.ISearchContext.ISearchContextInternal)}.
     */
    search,
    /**
     * Prêts à exécuter une recherche avec itérateur complémentaire.
     */
    complementarySearch;
  }

  /**
   * Returns the mode given to the last compile.
   */
  ExecMode getMode();

  /**
   * Vérifie si la ligne en cours est concernée par l'expression.
   * @param pContext 
   * @return le prédicat de correspondance de la ligne en cours.
   * @throws Exception
   */
  ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) throws Exception; 

  /**
   * Retourne l'ensemble des lignes concernées par l'expression.
   * @param pContext
   * @return l'itérateur des lignes concernées par l'expression.
   * @throws Exception
   */
  Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) throws Exception;
  
  /**
   * @return l'ordre naturel des lignes produites par l'expression.
   */
  Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(); 
}
