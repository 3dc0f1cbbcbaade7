package eu.velvevo.core.webdav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Verrous webdav (exclusifs, en écriture) d'un service, en mémoire, par chemin de ressource ("/a/b"). Un
 * verrou de profondeur infinie couvre aussi les descendants. Un verrou expiré est oublié.
 */
public class WebdavLocks {

  /** Un verrou posé. */
  public static class Lock {
    /**
     * Stored normalized, so the lookups below compare paths with equals.
     */
    public final String fPath;
    public final String fToken;
    public final boolean fDeep;
    public final String fOwner;
    /**
     * Both fields change on refresh, which WebdavLocks only calls under its own monitor.
     */
    public long fTimeoutSec;
    public long fExpires;

    public Lock(String pPath, boolean pDeep, String pOwner, long pTimeoutSec) {
      fPath = pPath;
      // The token is the key in fLocks, so it must be unique. A random UUID keeps two locks on the
      // same path apart.
      fToken = "opaquelocktoken:" + UUID.randomUUID();
      fDeep = pDeep;
      fOwner = pOwner;
      refresh(pTimeoutSec);
    }

    public void refresh(long pTimeoutSec) {
      fTimeoutSec = pTimeoutSec;
      // Example: a timeout of 3600 gives fExpires = now + 3,600,000 ms.
      fExpires = System.currentTimeMillis() + pTimeoutSec * 1000;
    }
  }

  /**
   * Keyed by token, not by path, so one path may appear under several entries.
   */
  protected final Map<String, Lock> fLocks = new java.util.HashMap<String, Lock>();

  /** "/a/b/" et "a/b" donnent "/a/b". */
  public static String normalize(String pPath) {
    // Null becomes "/". The loop below keeps at least one character, so "/" stays "/", and "a/b//"
    // gives "/a/b".
    String vPath = pPath == null ? "/" : pPath.startsWith("/") ? pPath : "/".concat(pPath);
    while (vPath.length() > 1 && vPath.endsWith("/")) vPath = vPath.substring(0, vPath.length() - 1);
    return vPath;
  }

  protected static boolean isAncestorOrSelf(String pAncestor, String pPath) {
    // The "/" suffix stops "/ab" from counting as a descendant of "/a". The root "/" is an
    // ancestor of every path.
    return pPath.equals(pAncestor) || pAncestor.equals("/") || pPath.startsWith(pAncestor.concat("/"));
  }

  /**
   * @return les verrous qui portent sur pPath : le sien, ceux de profondeur infinie de ses ancêtres et, si
   *         pWithDescendants, ceux de ses descendants.
   */
  public synchronized List<Lock> findLocks(String pPath, boolean pWithDescendants) {
    String vPath = normalize(pPath);
    List<Lock> vResult = new ArrayList<Lock>();
    long vNow = System.currentTimeMillis();
    for (Iterator<Lock> vIt = fLocks.values().iterator(); vIt.hasNext();) {
      Lock vLock = vIt.next();
      // Expired locks are dropped during lookup, so they never count as held.
      if (vLock.fExpires < vNow) vIt.remove();
      else if (vLock.fPath.equals(vPath) || (vLock.fDeep && isAncestorOrSelf(vLock.fPath, vPath))
          || (pWithDescendants && isAncestorOrSelf(vPath, vLock.fPath))) vResult.add(vLock);
    }
    return vResult;
  }

  /**
   * @return true si pPath (et ses descendants si pWithDescendants) porte un verrou dont le jeton n'est pas
   *         dans pTokens.
   */
  public boolean isLocked(String pPath, boolean pWithDescendants, List<String> pTokens) {
    for (Lock vLock : findLocks(pPath, pWithDescendants)) {
      // A null token list satisfies no lock, so any lock found counts.
      if (pTokens == null || !pTokens.contains(vLock.fToken)) return true;
    }
    return false;
  }

  /** @return le nouveau verrou, null si un autre verrou porte déjà sur la ressource ou ses descendants. */
  public synchronized Lock lock(String pPath, boolean pDeep, String pOwner, long pTimeoutSec) {
    // A deep request also checks descendants, so an existing lock anywhere below refuses it.
    // findLocks re-enters the same monitor.
    if (!findLocks(pPath, pDeep).isEmpty()) return null;
    Lock vLock = new Lock(normalize(pPath), pDeep, pOwner, pTimeoutSec);
    fLocks.put(vLock.fToken, vLock);
    return vLock;
  }

  /** @return le verrou de pPath dont le jeton est dans pTokens (rafraîchi), null sinon. */
  public synchronized Lock refresh(String pPath, List<String> pTokens, long pTimeoutSec) {
    if (pTokens == null) return null;
    // Only the lock on pPath itself or on a deep ancestor can be refreshed. Descendant locks are
    // not searched.
    for (Lock vLock : findLocks(pPath, false)) {
      if (pTokens.contains(vLock.fToken)) {
        vLock.refresh(pTimeoutSec);
        return vLock;
      }
    }
    return null;
  }

  /** @return true si le verrou pToken portait sur pPath et a été retiré. */
  public synchronized boolean unlock(String pPath, String pToken) {
    Lock vLock = pToken != null ? fLocks.get(pToken) : null;
    // The token must name a lock that covers pPath, so a token sent to an unrelated path releases
    // nothing. An expired lock has already been pruned by findLocks, so it gives false.
    if (vLock == null || !findLocks(pPath, false).contains(vLock)) return false;
    fLocks.remove(pToken);
    return true;
  }

  /** Retire les verrous de pPath et de ses descendants (ressource supprimée ou déplacée). */
  public synchronized void removeAll(String pPath) {
    String vPath = normalize(pPath);
    // Removes locks on pPath and below. Deep locks held by ancestors stay.
    fLocks.values().removeIf(vLock -> isAncestorOrSelf(vPath, vLock.fPath));
  }
}
