package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Registre des univers de l'application : un WUniversHandle par code d'univers.
 */
public class HUniversMgr {

  /**
   * Every access synchronizes on this map itself.
   */
  protected static final Map<String, WUniversHandle> sHandles = new HashMap<String, WUniversHandle>();

  /**
   * Le handle de cet univers, null s'il n'a pas été déclaré.
   */
  public static WUniversHandle hGetUniversHandle(String pCode) {
    synchronized (sHandles) {
      return sHandles.get(pCode);
    }
  }

  /**
   * Le handle de cet univers ; déclaré et chargé depuis pDocSource s'il n'existe pas encore.
   */
  public static WUniversHandle hGetUniversHandle(String pCode, ISrcNode pDocSource) throws Exception {
    return hGetUniversHandle(pCode, pDocSource, null);
  }

  /**
   * Comme hGetUniversHandle(String, ISrcNode) ; un univers nouveau est lu dans le parsing en cours
   * pParsingEnCours s'il est donné (la déclaration de l'univers est en ligne).
   */
  public static WUniversHandle hGetUniversHandle(String pCode, ISrcNode pDocSource, HSaxParsingEnCours pParsingEnCours) throws Exception {
    WUniversHandle vHandle;
    // Lookup and registration are atomic, so there is only one handle per code. pDocSource is
    // ignored when the handle already exists.
    synchronized (sHandles) {
      vHandle = sHandles.get(pCode);
      if (vHandle != null) return vHandle;
      vHandle = new WUniversHandle(pCode, pDocSource);
      sHandles.put(pCode, vHandle);
    }
    // Loading runs outside the lock so other universes stay reachable. Concurrent callers get this
    // handle while it is still loading.
    try {
      vHandle.wInitBegin(pParsingEnCours);
    } catch (Exception e) {
      // A failed handle stays registered: later calls return it without reloading.
      vHandle.fEtat = WUniversHandle.ETAT_ECHEC;
      throw e;
    }
    return vHandle;
  }

  /**
   * L'univers chargé de ce code (attend la fin de son chargement).
   */
  public static IWUnivers hGetUnivers(String pCode) throws Exception {
    WUniversHandle vHandle = hGetUniversHandle(pCode);
    if (vHandle == null) throw LogMgr.newException("L'univers '" + pCode + "' n'existe pas.");
    return vHandle.hGet();
  }

  /**
   * Décharge l'univers ; il est rechargé au prochain accès.
   */
  public static void hUnloadUnivers(String pCode) throws Exception {
    WUniversHandle vHandle = hGetUniversHandle(pCode);
    if (vHandle == null) throw LogMgr.newException("L'univers '" + pCode + "' n'existe pas.");
    vHandle.wUnloadUnivers();
  }
}
