package eu.velvevo.uimoz;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gestionnaire des clients (fenêtres d'application) d'un connecteur UiMozConnector : chaque client a
 * un id numérique et un id universel (envoyé dans l'en-tête scClientId) et suit les mises à jour des
 * ateliers qu'il observe. Un client inutilisé depuis sClientTimeOut est oublié.
 */
public class ClientMgr {

  /** Durée (ms) sans utilisation après laquelle un client est oublié (1 heure par défaut). */
  public static long sClientTimeOut = 60 * 60 * 1000L;

  /** Code du service d'univers fournissant le dépôt (IRepositoryHandler) des ateliers observés. */
  protected String fCodeServiceRepos = "repos";

  protected final Map<String, Client> fClients = new HashMap<String, Client>();

  protected int fLastId = 0;

  protected long fLastPurge = System.currentTimeMillis();

  protected final SecureRandom fRandom = new SecureRandom();

  public String getCodeServiceRepos() {
    return fCodeServiceRepos;
  }

  /**
   * @return un nouveau client, avec un nouvel id.
   */
  public synchronized Client createNewClient() {
    xPurge();
    String vUniversalId;
    do {
      // Masking the sign bit keeps the value non-negative, so the base-36 text has no '-' and at
      // most 13 digits.
      vUniversalId = Long.toString(fRandom.nextLong() & Long.MAX_VALUE, 36);
    } while (fClients.containsKey(vUniversalId));
    // Numeric ids count up per manager and are not reused after a purge.
    Client vClient = new Client(++fLastId, vUniversalId);
    fClients.put(vUniversalId, vClient);
    return vClient;
  }

  /**
   * @return le client de cet id universel (marqué comme utilisé maintenant), ou null s'il est inconnu.
   */
  public synchronized Client getClient(String pUniversalId) {
    xPurge();
    Client vClient = fClients.get(pUniversalId);
    // Only lookups refresh the last use time. createNewClient does not.
    if (vClient != null) vClient.setLastUse(System.currentTimeMillis());
    return vClient;
  }

  /**
   * Oublie les clients inutilisés depuis sClientTimeOut (au plus une passe par minute).
   */
  protected void xPurge() {
    long vNow = System.currentTimeMillis();
    // Purges run from createNewClient and getClient at most once every 60000 ms. The first one
    // comes at least a minute after construction.
    if (vNow - fLastPurge < 60000) return;
    fLastPurge = vNow;
    for (Iterator<Client> vIt = fClients.values().iterator(); vIt.hasNext();) {
      // The comparison is strict, so a client idle for exactly sClientTimeOut is kept until the
      // next pass.
      if (vNow - vIt.next().fLastUse > sClientTimeOut) vIt.remove();
    }
  }
}
