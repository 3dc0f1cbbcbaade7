package eu.velvevo.wspodb.struct;

import eu.velvevo.wspodb.struct.lib.ValueScId;

/**
 * Autorise l'identification d'un contenu dans tout l'espace de nom du serveur.
 *
 * @param <T>
 */
public interface IValueSrcContentId<T> extends IValueSrcContent<T> {

  /**
   * Returns the ValueScId value itself, not the String that IValueScId returns.
   */
  ValueScId getScId();

  String getPublicScId();



}
