package eu.velvevo.commons.stream;

/**
 * Levée quand une mise à jour est demandée à partir d'une version (timestamp) du contenu qui n'est
 * plus la version courante.
 */
public class TimestampObsoleteException extends Exception {

  /**
   * Used when there is no detail to give. The message is fixed.
   */
  public TimestampObsoleteException() {
    super("Timestamp obsolete.");
  }

  public TimestampObsoleteException(String pMessage) {
    super(pMessage);
  }
}
