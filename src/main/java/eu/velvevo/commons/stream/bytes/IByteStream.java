package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Source d'un flux binaire (pendant de eu.velvevo.commons.stream.chars.ICharStream).
 */
public interface IByteStream {

  /**
   * Retourne le flux d'entrée correspondant à la source.
   * @param pCloseWhenInputStreamIsClosed indique si la fermeture du flux rendu entraîne la fermeture
   *          de la source (et l'effacement de son contenu : une seconde lecture n'est alors plus
   *          possible).
   */
  public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Recopie le contenu vers le flux de sortie (qui n'est pas fermé).
   */
  public void writeIn(OutputStream pStream) throws Exception;

  /**
   * Transfère le contenu dans un bloc de données (i.e. un {@link IBlob}).
   */
  public IBlob transformAsBlob() throws Exception;

  /**
   * Ferme le flux (force l'effacement des données, et vide les buffers...).
   */
  public void closeStream();
}
