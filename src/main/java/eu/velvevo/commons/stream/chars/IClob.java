package eu.velvevo.commons.stream.chars;

/**
 * Objet représentant un gros bloc texte.
 */
public interface IClob extends ICharStream, CharSequence{
  /**
   * MIME type of the text content.
   */
  String getContentType();
}
