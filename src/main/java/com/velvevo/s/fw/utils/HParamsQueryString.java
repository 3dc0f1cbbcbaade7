package com.velvevo.s.fw.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Paramètres d'une queryString "a=1&amp;b=2&amp;a=3", gardés dans leur ordre (un nom peut être répété).
 * Noms et valeurs sont désencodés en UTF-8 ('+' et %XX).
 */
public class HParamsQueryString {

  /**
   * fNames and fValues are parallel lists: entry i of each forms one parameter.
   */
  protected final ArrayList<String> fNames = new ArrayList<String>();

  protected final ArrayList<String> fValues = new ArrayList<String>();

  /**
   * Parcours des paramètres dans l'ordre : next() rend le nom, getValue() la valeur du paramètre courant.
   */
  public class ParamsIterator implements Iterator {
    /**
     * It is -1 before the first next(). getValue() called then throws IndexOutOfBoundsException
     * from ArrayList.get.
     */
    protected int fIdx = -1;

    @Override
    public boolean hasNext() {
      // Reads the live lists, so an hInit during iteration changes what remains.
      return fIdx + 1 < fNames.size();
    }

    @Override
    public Object next() {
      if (!hasNext()) throw new NoSuchElementException();
      fIdx++;
      return fNames.get(fIdx);
    }

    /** @return valeur du paramètre rendu par le dernier next() */
    public String getValue() {
      return fValues.get(fIdx);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  public HParamsQueryString() {
  }

  /**
   * Décode pQueryString (sans le '?'). Un segment sans '=' donne une valeur vide.
   */
  public void hInit(String pQueryString) throws Exception {
    // Cleared first, so a new call replaces the earlier parameters. A null query leaves none.
    fNames.clear();
    fValues.clear();
    if (pQueryString == null) return;
    int vOffs = 0;
    int vLen = pQueryString.length();
    while (vOffs < vLen) {
      int vEnd = pQueryString.indexOf('&', vOffs);
      if (vEnd < 0) vEnd = vLen;
      // Empty segments from "&&", or from a leading or trailing '&', are skipped.
      if (vEnd > vOffs) {
        int vEq = pQueryString.indexOf('=', vOffs);
        // An '=' found past vEnd belongs to a later segment. In "a&b=2", the '=' at 3 lies past
        // vEnd 1, so "a" gets "".
        if (vEq < 0 || vEq > vEnd) {
          fNames.add(HUrl.decodeURI(pQueryString, vOffs, vEnd, HUrl.URLENCODING_UTF8));
          fValues.add("");
        } else {
          // Only the first '=' splits. "a=b=c" gives the name "a" and the value "b=c".
          fNames.add(HUrl.decodeURI(pQueryString, vOffs, vEq, HUrl.URLENCODING_UTF8));
          fValues.add(HUrl.decodeURI(pQueryString, vEq + 1, vEnd, HUrl.URLENCODING_UTF8));
        }
      }
      vOffs = vEnd + 1;
    }
  }

  public int hCountParams() {
    return fNames.size();
  }

  public ParamsIterator hGetParamNames() {
    return new ParamsIterator();
  }

  /** @return la première valeur du paramètre pKey, null s'il est absent */
  public String hGetValue(String pKey) {
    int vIdx = fNames.indexOf(pKey);
    return vIdx >= 0 ? fValues.get(vIdx) : null;
  }

  /** @return les valeurs du paramètre pKey dans leur ordre, null s'il est absent */
  public String[] hGetValues(String pKey) {
    ArrayList<String> vRes = null;
    for (int i = 0; i < fNames.size(); i++) {
      if (fNames.get(i).equals(pKey)) {
        if (vRes == null) vRes = new ArrayList<String>();
        vRes.add(fValues.get(i));
      }
    }
    return vRes != null ? vRes.toArray(new String[vRes.size()]) : null;
  }

  /**
   * Décode une queryString en Map nom -&gt; String[] des valeurs (comme ServletRequest.getParameterMap()).
   */
  public static Map hParseQueryString(String pQueryString) throws Exception {
    HParamsQueryString vQs = new HParamsQueryString();
    vQs.hInit(pQueryString);
    Map<String, String[]> vMap = new LinkedHashMap<String, String[]>();
    for (int i = 0; i < vQs.fNames.size(); i++) {
      String vName = vQs.fNames.get(i);
      // Each name is added once, and LinkedHashMap keeps first-appearance order. The values come
      // in query order.
      if (!vMap.containsKey(vName)) vMap.put(vName, vQs.hGetValues(vName));
    }
    return vMap;
  }

  @Override
  public boolean equals(Object pObject) {
    if (!(pObject instanceof HParamsQueryString)) return false;
    HParamsQueryString vOther = (HParamsQueryString) pObject;
    // Order matters: "a=1&b=2" is not equal to "b=2&a=1".
    return fNames.equals(vOther.fNames) && fValues.equals(vOther.fValues);
  }

  @Override
  public int hashCode() {
    return fNames.hashCode() * 31 + fValues.hashCode();
  }
}
