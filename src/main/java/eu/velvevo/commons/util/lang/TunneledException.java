package eu.velvevo.commons.util.lang;

/**
 * Exception non contrôlée transportant une exception (contrôlée) à travers des méthodes qui ne
 * peuvent pas la déclarer (Iterator, Runnable...). La pile de messages du LogMgr de la cause reste
 * accessible via cette exception.
 */
public class TunneledException extends RuntimeException {

  public TunneledException(Throwable pCause) {
    super(pCause);
  }

  public TunneledException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  /**
   * Rend une exception non contrôlée : une RuntimeException est rendue telle quelle, une Error est
   * relancée, toute autre exception est encapsulée dans une TunneledException.
   */
  public static RuntimeException wrap(Throwable pException) {
    // A RuntimeException is returned unwrapped, so throw wrap(e) never wraps twice.
    if (pException instanceof RuntimeException) return (RuntimeException) pException;
    // An Error is thrown from here rather than returned, so the caller's throw is never reached
    // for it.
    if (pException instanceof Error) throw (Error) pException;
    return new TunneledException(pException);
  }
}
