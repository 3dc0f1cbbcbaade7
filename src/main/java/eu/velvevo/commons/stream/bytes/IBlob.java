package eu.velvevo.commons.stream.bytes;

/**
 * Bloc de données binaires de taille connue, relisible.
 */
public interface IBlob extends IByteStream {

  /**
   * @return la taille du contenu en octets.
   */
  public long getLength();

  /**
   * @return le type MIME du contenu (éventuellement null).
   */
  public String getContentType();
}
