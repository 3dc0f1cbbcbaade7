package com.velvevo.s.fw.mem;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

/**
 * Gestion de la mémoire de l'ancienne génération (nom ancien de eu.velvevo.commons.mem.MemoryMgr) :
 * la trace où les caches publient leurs purges.
 */
public class HMemoryMgr {

  /**
   * This is registered with HTraceMgr under the class name when the class is first initialised.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(HMemoryMgr.class.getName(), "Trace les purges de la m\u00e9moire.");
}
