package com.velvevo.m.co.dialog;

import java.util.Map;

/**
 * Initialise un dialogue à partir des paramètres d'une query string (nom -> String[]).
 */
public interface IHInitParamsQS {

  /**
   * pMap maps each parameter name to a String array of its values.
   */
  void hInitFromMap(IHDialog pDialog, Map pMap) throws Exception;

  void hInitFromQueryString(IHDialog pDialog, String pQueryString) throws Exception;
}
