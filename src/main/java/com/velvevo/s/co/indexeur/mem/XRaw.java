/*
 * Holds one indexed record in memory: its table index, its id, per-role lists of linked records in
 * both directions and the values gathered during indexing. Records sort by id alone through
 * compareTo, while equals also needs the same table index, and toString renders the whole record
 * as XML-like text.
 */
package com.velvevo.s.co.indexeur.mem;

import java.util.List;

public class XRaw implements Comparable {
  /**
   * One shared zero-length array lets a record with no links run the toString loops without null
   * checks.
   */
  static private final List[] EMPTY_LISTARRAY = new List[0];
  
  int fTableIdx = -1;
  int fSegment = -1;
  String fId = null;
  
  /**
   * Each slot is a role number and holds a List of linked XRaw records; toString reports the first
   * element's table index as the table of the whole list.
   */
  List[] fFromLies = EMPTY_LISTARRAY;
  List[] fToLies = EMPTY_LISTARRAY;
    
  // Lors de l'indexation, on remplit ce tableau
  // Chaque entrée est soit une valeur simple, soit un tableau de valeurs
  Object[] fValeurs = null;
  
  XRaw(int pTableIdx, String pId) {
    fTableIdx = pTableIdx;
    fId = pId;
  }

  /**
   * Uses only fId in String natural order, so records of different tables with equal ids compare
   * as 0; a non-XRaw argument throws ClassCastException.
   */
  public int compareTo(Object pObj) {
    return fId.compareTo(((XRaw)pObj).fId);
  }

  public boolean equals(Object pObject) {
    if (pObject != null && pObject instanceof XRaw && fTableIdx == ((XRaw)pObject).fTableIdx && fId.equals(((XRaw)pObject).fId)) return true;
    return false;
  }
  
  public String toString() {
    StringBuffer vBuf = new StringBuffer();
    vBuf.append("<raw id=\"");
    vBuf.append(fId);
    vBuf.append("\" table=\"");
    vBuf.append(fTableIdx);
    vBuf.append("\">");
    
    if (fValeurs != null) {
      for(int i = 0; i < fValeurs.length; i++) {
        // Every entry must be non-null here; an array entry becomes a coll element with one val
        // per item, anything else a single val tagged with its position.
        if (fValeurs[i].getClass().isArray()) {
          Object[] vVals = (Object[])fValeurs[i];
          vBuf.append("<coll idx=\"");
          vBuf.append(i);
          vBuf.append("\">");
          for(int ii = 0; ii < vVals.length; ii++) {
            vBuf.append("<val>");
            vBuf.append(vVals[ii]);
            vBuf.append("</val>");
          }
          vBuf.append("</coll>");
        }
        else {
          vBuf.append("<val idx=\"");
          vBuf.append(i);
          vBuf.append("\">");
          vBuf.append(fValeurs[i]);
          vBuf.append("</val>");
        }
      }
    }
    for(int i = 0; i < fFromLies.length; i++) {
      // Lists of more than five links are summarized: with six linked records only table, role and
      // NbTotal="6" are written; one to five list each id, and an empty list writes nothing.
      if (fFromLies[i].size() > 5) {
        vBuf.append("<fromlie table=\"");
        vBuf.append(((XRaw)fFromLies[i].get(0)).fTableIdx);
        vBuf.append("\" role=\"");
        vBuf.append(i);
        vBuf.append("\" NbTotal=\"");
        vBuf.append(fFromLies[i].size());
        vBuf.append("\"/>");
      }
      else if (fFromLies[i].size() > 0) {
        vBuf.append("<fromlie table=\"");
        vBuf.append(((XRaw)fFromLies[i].get(0)).fTableIdx);
        vBuf.append("\" role=\"");
        vBuf.append(i);
        vBuf.append("\">");

        for(int ii = 0; ii < fFromLies[i].size(); ii++) {
          vBuf.append("<id>");
          vBuf.append(((XRaw)fFromLies[i].get(ii)).fId);
          vBuf.append("</id>");
        }
        vBuf.append("</fromlie>");
      }
    }
    // Outgoing links follow the same five-element threshold as the incoming ones.
    for(int i = 0; i < fToLies.length; i++) {
      if (fToLies[i].size() > 5) {
        vBuf.append("<tolie table=\"");
        vBuf.append(((XRaw)fToLies[i].get(0)).fTableIdx);
        vBuf.append("\" role=\"");
        vBuf.append(i);
        vBuf.append("\" NbTotal=\"");
        vBuf.append(fToLies[i].size());
        vBuf.append("\"/>");
      }
      else if (fToLies[i].size() > 0) {
        vBuf.append("<tolie table=\"");
        vBuf.append(((XRaw)fToLies[i].get(0)).fTableIdx);
        vBuf.append("\" role=\"");
        vBuf.append(i);
        vBuf.append("\">");

        for(int ii = 0; ii < fToLies[i].size(); ii++) {
          vBuf.append("<id>");
          vBuf.append(((XRaw)fToLies[i].get(ii)).fId);
          vBuf.append("</id>");
        }
        vBuf.append("</tolie>");
      }
    }
    vBuf.append("</raw>");
    
    return vBuf.toString();    
  }
}
