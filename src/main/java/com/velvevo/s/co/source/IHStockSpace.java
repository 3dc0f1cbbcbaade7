package com.velvevo.s.co.source;

import java.io.ObjectStreamException;

/**
 * Espace de stockage d'où viennent des sources : il donne l'objet qui remplace une de ses sources à la
 * sérialisation.
 */
public interface IHStockSpace {

  /**
   * @return objet sérialisé à la place de la source d'uri pUri (writeReplace)
   */
  public Object wWriteReplace(String pUri, long pTimeStamp) throws ObjectStreamException;
}
