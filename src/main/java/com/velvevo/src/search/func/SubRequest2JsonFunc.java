/*
 * Reuses the parent's sub-request compilation and execution and changes only the output: an array
 * with one object per result row, keyed by the compiled column names. Values are written according
 * to their type, and strings are escaped by hand here rather than through a JSON library.
 */
package com.velvevo.src.search.func;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.Iterator;
import java.util.List;

/**
 * Résultat d'une sous-requête mis en forme en JSON : un tableau d'objets, un par résultat, dont les clés sont les
 * noms des colonnes. Voir {@link SubRequest2CsvFunc}.
 */
public class SubRequest2JsonFunc extends SubRequest2CsvFunc {

  @Override
  public Object evaluate(ISearchContext.ISearchContextInternal pContext) {
    try {
      // Column names serve as the keys of every object. Columns uri and size with one row give
      // [{"uri":"/a","size":3}], and no rows give [].
      List<String> vCols = fCompiled.getColumnNames();
      StringBuilder vSb = new StringBuilder("[");
      Iterator<ISearchResultRow> vIt = executeSubRequest(pContext);
      boolean vFirstRow = true;
      while (vIt.hasNext()) {
        ISearchResultRow vRow = vIt.next();
        if (!vFirstRow) vSb.append(',');
        vFirstRow = false;
        vSb.append('{');
        for (int i = 0; i < vCols.size(); i++) {
          if (i > 0) vSb.append(',');
          appendJsonString(vSb, vCols.get(i));
          vSb.append(':');
          appendJsonValue(vSb, vRow.getColumnValue(i));
        }
        vSb.append('}');
      }
      return vSb.append(']').toString();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void appendJsonValue(StringBuilder pSb, Object pValue) {
    // Numbers and booleans go unquoted, object arrays (string arrays included) become JSON arrays
    // recursively, and anything else is written as a string through toString.
    if (pValue == null) pSb.append("null");
    else if (pValue instanceof Number || pValue instanceof Boolean) pSb.append(pValue);
    else if (pValue instanceof Object[]) {
      pSb.append('[');
      Object[] vArray = (Object[]) pValue;
      for (int i = 0; i < vArray.length; i++) {
        if (i > 0) pSb.append(',');
        appendJsonValue(pSb, vArray[i]);
      }
      pSb.append(']');
    } else appendJsonString(pSb, pValue.toString());
  }

  protected void appendJsonString(StringBuilder pSb, String pStr) {
    pSb.append('"');
    for (int i = 0; i < pStr.length(); i++) {
      char vCh = pStr.charAt(i);
      switch (vCh) {
      case '"': pSb.append("\\\""); break;
      case '\\': pSb.append("\\\\"); break;
      case '\n': pSb.append("\\n"); break;
      case '\r': pSb.append("\\r"); break;
      case '\t': pSb.append("\\t"); break;
      default:
        if (vCh < 0x20) pSb.append(String.format("\\u%04x", (int) vCh));
        else pSb.append(vCh);
      }
    }
    pSb.append('"');
  }
}
