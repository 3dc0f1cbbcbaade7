package com.velvevo.s.fw.pooljdbc;

import java.sql.Connection;

/**
 * Pool de connexions JDBC, configuré par propriétés (balises param de l'init-app).
 */
public interface IHPoolConnectionJdbc {

  /**
   * Keys and values arrive as strings, so the implementation parses any numeric setting itself.
   */
  public void wSetProperty(String pKey, String pValue) throws Exception;

  /** Rend au pool une connexion qui en a été obtenue. */
  public void hReleaseConnection(Connection pConnection) throws Exception;
}
