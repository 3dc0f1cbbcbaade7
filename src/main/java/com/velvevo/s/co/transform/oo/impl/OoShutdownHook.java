package com.velvevo.s.co.transform.oo.impl;

import eu.velvevo.commons.log.LogMgr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Arrête, à l'arrêt de la JVM, les serveurs OpenOffice lancés par les connexions (OoConnection les
 * inscrit au lancement du processus et les retire quand elles le détruisent elles-mêmes).
 */
public class OoShutdownHook extends Thread {

  protected static OoShutdownHook sHook = null;

  protected final Set<OoConnection> fConnections = new LinkedHashSet<OoConnection>();

  protected OoShutdownHook() {
    super("OoShutdownHook");
  }

  /**
   * The shutdown hook is created and registered with the runtime once, for the first connection.
   * The class lock is shared with run().
   */
  public static synchronized void addConnectionToShutdown(OoConnection pConnection) {
    if (sHook == null) {
      sHook = new OoShutdownHook();
      Runtime.getRuntime().addShutdownHook(sHook);
    }
    sHook.fConnections.add(pConnection);
  }

  public static synchronized void removeConnectionToShutdown(OoConnection pConnection) {
    if (sHook != null) sHook.fConnections.remove(pConnection);
  }

  @Override
  public void run() {
    List<OoConnection> vConnections;
    synchronized (OoShutdownHook.class) {
      // The snapshot is taken under the class lock, so the set can change while connections are
      // being killed without affecting this loop.
      vConnections = new ArrayList<OoConnection>(fConnections);
    }
    for (OoConnection vCon : vConnections) {
      try {
        vCon.killConnection();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }
}
