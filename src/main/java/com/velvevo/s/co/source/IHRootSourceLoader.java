package com.velvevo.s.co.source;

/**
 * Chargeur (handler SAX) d'une racine de source d'un type déclaré dans HRootSourceMgr.
 */
public interface IHRootSourceLoader {

  public void hSetEspace(IHStockSpace pEspace);

  public void hSetDocSource(IHSource pDocSource);

  /**
   * Root source produced by the loader.
   */
  public IHSource hGetRootSource();
}
