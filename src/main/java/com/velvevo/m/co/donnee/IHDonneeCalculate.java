package com.velvevo.m.co.donnee;

import java.io.Writer;

/**
 * Donnée évaluée pour un dialogue, un producteur et des options fixés.
 */
public interface IHDonneeCalculate {

  public String hGetMime() throws Exception;

  public String hGetUrlRessource() throws Exception;

  /**
   * HDonneeCalculate keeps the first non-null result and returns it on later calls.
   */
  public String hGetValue() throws Exception;

  public boolean hIsRessourceRef() throws Exception;

  public void hWriteValue(Writer pWriter) throws Exception;
}
