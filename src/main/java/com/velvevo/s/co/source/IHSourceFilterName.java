package com.velvevo.s.co.source;

/**
 * Filtre des noms d'enfants d'un élément (IHSourceElem.hGetNameChilds).
 */
public interface IHSourceFilterName {

  /**
   * Called once per child name; true keeps the name in hGetNameChilds' result.
   */
  public boolean hIsAccepted(IHSourceElem pParent, String pChildName) throws Exception;
}
