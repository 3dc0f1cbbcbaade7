package eu.velvevo.commons.util.lang;

/**
 * Exception non contrôlée : erreur d'exécution portant un message et,
 * éventuellement, sa cause.
 */
public class ScException extends RuntimeException {

  public ScException() {
    super();
  }

  /**
   * Unchecked, so parsers and callbacks can throw it without a throws clause.
   */
  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  public ScException(Throwable pCause) {
    super(pCause);
  }
}
