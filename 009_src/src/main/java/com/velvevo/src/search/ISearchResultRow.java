/*
 * Describes one search result row, readable by column name or index and linked to its context,
 * URI, source content, node and act. The internal subinterface also collects data and exposes the
 * internal context. The comparators order rows or nodes by URI.
 */
package com.velvevo.src.search;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;

import eu.velvevo.commons.util.collections.UriTreeComparator;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.Comparator;

public interface ISearchResultRow {

   // Recherche textuelle sur une colonne de la ligne de résultat
   public Object getColumnValue(String pColumnName) throws Exception;

   // Recherche "indexé" sur une colonne de la ligne de résultat
   public Object getColumnValue(int pColumnIndex) throws Exception;

   public ISearchContext getContext();

   public String getRowUri();

   public ISrcContent getSrcContent();

   public ISrcNode getSrcNode();

   public IAct getAct();

   public interface ISearchResultRowInternal extends ISearchResultRow, IDatasCollector {

      @Override
      public ISearchContext.ISearchContextInternal getContext();
   }

   // Colonnes de ISearchResultRow
   public static final String COMPARATORKEY_srcUri = "srcUri";
   /**
    * Orders rows by plain String.compareTo on their row URIs, so "a/b" sorts before "a/c". The
    * same instance compares as 0 without its URI being read, and a null URI throws.
    */
   public static final Comparator<ISearchResultRowInternal> COMPARATOR_srcUri = new Comparator<ISearchResultRow.ISearchResultRowInternal>() {
      @Override
      public int compare(ISearchResultRowInternal pO1, ISearchResultRowInternal pO2) {
         if (pO1 == pO2) {
            return 0;
         }
         return pO1.getRowUri().compareTo(pO2.getRowUri());
      }
   };

   @SuppressWarnings("unchecked")
   public static final Comparator<? extends ISrcNode> COMPARATOR_SRCNODE_ONURI = new Comparator<ISrcNode>() {
      @Override
      public int compare(ISrcNode pO1, ISrcNode pO2) {
         if (pO1 == pO2) {
            return 0;
         }
         return pO1.getSrcUri().compareTo(pO2.getSrcUri());
      }
   };

   public static final String COMPARATORKEY_srcUriTree = "srcUriTree";
   public static final Comparator<ISearchResultRowInternal> COMPARATOR_srcUriTree = new Comparator<ISearchResultRow.ISearchResultRowInternal>() {
      @Override
      public int compare(ISearchResultRowInternal pO1, ISearchResultRowInternal pO2) {
         if (pO1 == pO2) {
            return 0;
         }
         // The ordering of the two row URIs is delegated to the shared UriTreeComparator instance.
         return UriTreeComparator.SINGLETON.compare(pO1.getRowUri(), pO2.getRowUri());
      }
   };

}
