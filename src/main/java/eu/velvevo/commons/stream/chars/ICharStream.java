package eu.velvevo.commons.stream.chars;

import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/**
 * Permet de produire un flux de sortie.
 */
public interface ICharStream{

  /**
   * Retourne le flux d'entrée correspondant à la source. La manière la plus simple d'y parvenir est de
   * stocker en mémoire le flux de sortie.
   * @param pCloseWhenInputStreamIsClosed indique si le fait de fermer {@link Reader#close()} entraîne la
   *          fermeture de la source (en supprime également le contenu, donc les doubles lecture ne seront
   *          plus possible). Il indique donc en minorant si des doubles lectures sont possibles
   * @return le {@link Reader} associé au {@link ICharStream}
   * @throws Exception
   */
  public Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Doit recopier le contenu vers le flux de sortie.
   */
  public void writeIn(Writer pWriter) throws Exception;

  /**
   * Doit recopier le contenu vers le handler SAX.
   */
  public void writeToSaxHandler(ContentHandler pContentHandler) throws Exception;

  /**
   * Doit gérer le transfert dans un bloc de données (i.e. un {@link IClob})
   */
  public IClob transformAsClob() throws Exception;

  /**
   * Ferme le flux (force l'effacement des données, et vide les buffers...).
   */
  public void closeStream();
}
