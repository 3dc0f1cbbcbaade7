package com.velvevo.s.ge.javascript;

import com.velvevo.s.fw.util.xml.HEncodingXml;

/**
 * Utilitaires pour écrire des valeurs dans du javascript.
 */
public class HJavascriptUtil {

  /**
   * Retourne la chaine protégée pour être écrite dans une chaine javascript (entre ' ou ").
   */
  public static String hGetJsString(String pValue) throws Exception {
    // null gives an empty string, not "null".
    if (pValue == null) return "";
    // Leaves spare room for escape characters.
    StringBuilder vBuf = new StringBuilder(pValue.length() + 8);
    HEncodingXml.hWriteJsValue(vBuf, pValue);
    return vBuf.toString();
  }
}
