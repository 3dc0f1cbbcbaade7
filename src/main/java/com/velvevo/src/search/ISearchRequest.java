package com.velvevo.src.search;

import java.util.List;

public interface ISearchRequest{

  /**
   * Column name reserved for the row count.
   */
  final static String COLUMNNAME_COUNT = "#count";

  ResultType getResultType();
  List<String> getColumnNames();
  ISearchFunction getColumnFunction(int pColumnIndex);
  ISearchExp getMainExpression();
  
  ISearchContext getDefaultContext();
  
  public static enum ResultType{
    /**
     * With count, only the number of rows is produced instead of the rows themselves.
     */
    entries, count,
    /**
     * Requête servant seulement à tester des lignes (executeMatch), sans colonnes.
     */
    match;
  }
}
