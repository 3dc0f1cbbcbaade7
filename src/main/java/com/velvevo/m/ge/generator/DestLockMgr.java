package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.log.LogMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Verrous des dossiers de destination des générations. Une destination est verrouillée en écriture par la génération
 * qui la produit (aucun autre verrou possible pendant ce temps), ou en lecture par les opérations qui exploitent son
 * contenu (plusieurs à la fois, aucune génération pendant ce temps). Une destination est identifiée par son chemin
 * de fichier, à défaut par son uri.
 */
public class DestLockMgr {

  /**
   * Verrou obtenu sur une destination.
   */
  public interface IDestLock {
    /**
     * Libère le verrou (sans effet s'il est déjà libéré).
     * 
     * @param pFailed le travail mené sous ce verrou a échoué : la destination peut être incomplète.
     */
    public void release(boolean pFailed);
  }

  protected static final DestLockMgr sSingleton = new DestLockMgr();

  public static DestLockMgr get() {
    return sSingleton;
  }

  /** Etat des verrous d'une destination. */
  protected static class XDestState {
    protected boolean fWriteLocked = false;
    protected int fReadLocks = 0;
  }

  protected final Map<String, XDestState> fDests = new HashMap<String, XDestState>();

  protected class XDestLock implements IDestLock {
    protected final String fKey;
    protected final boolean fWrite;
    protected boolean fReleased = false;

    protected XDestLock(String pKey, boolean pWrite) {
      fKey = pKey;
      fWrite = pWrite;
    }

    @Override
    public void release(boolean pFailed) {
      synchronized (DestLockMgr.this) {
        // Repeated releases return here, so a lock changes the counts at most once.
        if (fReleased) return;
        fReleased = true;
        XDestState vState = fDests.get(fKey);
        if (vState == null) return;
        if (fWrite) vState.fWriteLocked = false;
        else vState.fReadLocks--;
        // The entry is removed as soon as no lock is held, so fDests only lists destinations in
        // use.
        if (!vState.fWriteLocked && vState.fReadLocks <= 0) fDests.remove(fKey);
      }
      // Logged once, by the call that actually released, and outside the monitor.
      if (pFailed && fWrite) LogMgr.publishTrace("Generation destination %s released after a failure: its content may be incomplete.", fKey);
    }
  }

  /**
   * Verrouille la destination d'un générateur si aucune génération n'y travaille.
   * 
   * @param pWrite true : verrou d'écriture (génération), exclusif ; false : verrou de lecture.
   * @return le verrou, ou null si la destination est occupée.
   */
  public synchronized IDestLock lockDestIfNotWorking(IGeneratorStatic pGenerator, boolean pWrite) {
    // Roots with the same file path share one key, and so one lock, whatever their uris.
    String vKey = xGetKey(pGenerator.getDestRoot());
    XDestState vState = fDests.get(vKey);
    if (vState == null) {
      vState = new XDestState();
      fDests.put(vKey, vState);
    }
    // A writer excludes everyone. A write request is also refused while any reader holds the
    // destination.
    if (vState.fWriteLocked) return null;
    if (pWrite) {
      if (vState.fReadLocks > 0) return null;
      vState.fWriteLocked = true;
    } else {
      vState.fReadLocks++;
    }
    return new XDestLock(vKey, pWrite);
  }

  /**
   * @return true si une génération est en cours dans cette destination.
   */
  public synchronized boolean isDestWriteLocked(ISrcNode pDestRoot) {
    XDestState vState = fDests.get(xGetKey(pDestRoot));
    return vState != null && vState.fWriteLocked;
  }

  protected String xGetKey(ISrcNode pDestRoot) {
    String vPath = SrcFeatureAlternateUrl.getFilePath(pDestRoot);
    // For example, a root at file path /out gives "file:/out". A root without a file path is keyed
    // by "uri:" plus its source uri.
    return vPath != null ? "file:" + vPath : "uri:" + pDestRoot.getSrcUri();
  }
}
