package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bloc de données binaires dont le contenu peut être (ré)écrit.
 */
public interface IBlobWritable extends IBlob {

  public void setContentType(String pContentType);

  /**
   * Vide le contenu.
   */
  public void truncate();

  /**
   * @return un marqueur de la version du contenu (change quand le contenu change), ou null.
   */
  public String getTimestamp();

  /**
   * Ecrit le contenu à partir d'un flux d'entrée.
   * @param pConcat ajoute au contenu existant au lieu de le remplacer.
   * @param pCloseInputAtEnd ferme pInput à la fin de la copie.
   */
  public void writeFrom(InputStream pInput, boolean pConcat, boolean pCloseInputAtEnd) throws IOException;

  /**
   * Ecrit le contenu (et le type MIME) à partir d'un autre bloc.
   * @param pConcat ajoute au contenu existant au lieu de le remplacer.
   */
  public void writeFrom(IBlob pBlob, boolean pConcat);

  /**
   * @param pConcat ajoute au contenu existant au lieu de le remplacer.
   * @param pEnsureBuffered le flux rendu doit être bufferisé.
   * @return un flux pour écrire le contenu ; le contenu est à jour une fois ce flux fermé.
   */
  public OutputStream asOutputStream(boolean pConcat, boolean pEnsureBuffered);
}
