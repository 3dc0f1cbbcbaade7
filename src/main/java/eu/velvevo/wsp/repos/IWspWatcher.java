package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

/**
 * Observe les mises à jour d'un atelier pour les clients (chaque client est identifié par un entier).
 */
public interface IWspWatcher {

  /** Levée quand la connexion du client a été perdue : le client doit renouveler sa vue. */
  public static final OutOfWatchException OUTOFWATCH_CONNLOST = new OutOfWatchException();

  public String getWspCd();

  /** True si des mises à jour sont arrivées depuis la dernière lecture par ce client. */
  public boolean hasNewUpdts(int pClientId) throws OutOfWatchException;

  /**
   * Mises à jour arrivées depuis la dernière lecture par ce client, une seule par uri.
   *
   * @param pCount Nombre de mises à jour attendues (indicatif).
   */
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int pClientId, int pCount) throws OutOfWatchException;

  /**
   * Forward-only cursor: nextUpdt must return true before getUri and getEventType are read for the
   * current update.
   */
  public interface IDistinctUpdtIterator {

    /** Passe à la mise à jour suivante ; false s'il n'y en a plus. */
    public boolean nextUpdt();

    public String getUri();

    public UriEventType getEventType();
  }

  /** Le client ne peut plus suivre les mises à jour de l'atelier (connexion perdue ou atelier renouvelé). */
  public static class OutOfWatchException extends Exception {
    /**
     * OUTOFWATCH_CONNLOST is a single shared instance thrown again and again, so its stack trace
     * shows where it was created, not where it was thrown.
     */
    private static final long serialVersionUID = 1L;
  }
}
