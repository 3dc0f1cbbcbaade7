package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.oo.IOoConnection;
import com.velvevo.s.co.transform.oo.IOoConnectionPool;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Pool des connexions OpenOffice (singleton). Une connexion prise (getConnection) est vérifiée, et
 * remplacée par une autre si son serveur ne répond pas ; une connexion en échec n'est reprise
 * qu'après son intervalle de revérification. Sans connexion déclarée, une connexion locale par
 * défaut est créée.
 * <p>
 * Verrous : this puis fPoolFailed, jamais dans l'autre sens.
 * </p>
 */
public class OoConnectionPool implements IOoConnectionPool {

  protected static OoConnectionPool sSingleton = new OoConnectionPool();

  public static OoConnectionPool get() {
    return sSingleton;
  }

  protected File fLocalTempDir = null;
  protected Pattern fLocalToDistPathRegex = null;
  protected String fLocalToDistPathRepl = null;

  /** Nombre de connexions ajoutées au pool, y compris celles en échec. */
  protected int fTotalConnections = 0;
  protected LinkedList<OoConnection> fPool = new LinkedList<OoConnection>();
  protected LinkedList<OoConnection> fPoolFailed = new LinkedList<OoConnection>();

  @Override
  public IOoConnection createConnection() {
    return new OoConnection();
  }

  @Override
  public synchronized void addConnectionToPool(IOoConnection pConnection) {
    fPool.addLast((OoConnection) pConnection);
    fTotalConnections++;
    notify();
  }

  public OoConnection getConnection() throws Exception {
    OoConnection vCon = null;
    synchronized (this) {
      if (fTotalConnections == 0) {
        fPool.addLast(new OoConnection());
        fTotalConnections++;
      }
      // Attente d'une connexion libre, ou d'une connexion en échec dont l'intervalle est écoulé.
      for (;;) {
        if (fPool.size() != 0) {
          vCon = fPool.removeFirst();
          break;
        }
        synchronized (fPoolFailed) {
          long vCurrTime = System.currentTimeMillis();
          for (int i = 0; i < fPoolFailed.size(); i++) {
            OoConnection vFailed = fPoolFailed.get(i);
            if (vFailed.fTimeLastFailed + vFailed.getReCheckInterval() < vCurrTime) {
              fPoolFailed.remove(i);
              vCon = vFailed;
              break;
            }
          }
        }
        if (vCon != null) break;
        try {
          wait(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
    // Vérification hors verrou du pool : une reconnexion lente ne bloque pas les autres appelants.
    try {
      vCon.checkConnection();
    } catch (Exception e) {
      vCon.fTimeLastFailed = System.currentTimeMillis();
      int vCountFailed;
      synchronized (fPoolFailed) {
        fPoolFailed.addLast(vCon);
        vCountFailed = fPoolFailed.size();
      }
      // D'autres connexions peuvent encore marcher ; sinon l'erreur remonte.
      if (fTotalConnections > vCountFailed) return getConnection();
      throw e;
    }
    vCon.reservedInPool();
    return vCon;
  }

  /**
   * Rend la connexion au pool (le serveur qu'elle a lancé peut être recyclé, cf.
   * OoConnection.freedInPool).
   */
  public void releaseConnection(OoConnection pCon) {
    try {
      pCon.freedInPool();
    } catch (Exception e) {
      eu.velvevo.commons.log.LogMgr.publishException(e);
    }
    synchronized (this) {
      fPool.addLast(pCon);
      notify();
    }
  }

  public File getLocalTempDir() {
    return fLocalTempDir;
  }

  @Override
  public void setLocaltempDir(String pLocalTempDir) throws Exception {
    fLocalTempDir = pLocalTempDir != null ? new File(pLocalTempDir).getCanonicalFile() : null;
  }

  public Pattern getLocalToDistPathRegex() {
    return fLocalToDistPathRegex;
  }

  @Override
  public void setLocalToDistPathRegex(String pLocalToDistPathRegex) {
    fLocalToDistPathRegex = pLocalToDistPathRegex != null ? Pattern.compile(pLocalToDistPathRegex) : null;
  }

  public String getLocalToDistPathRepl() {
    return fLocalToDistPathRepl;
  }

  @Override
  public void setLocalToDistPathRepl(String pLocalToDistPathRepl) {
    fLocalToDistPathRepl = pLocalToDistPathRepl;
  }
}
