package com.velvevo.m.bdp.module.fulltext;

/**
 * Options d'une recherche plein texte.
 */
public class FullTextOptions {

  /** Recherche insensible à la casse. */
  public final boolean fIgnoreCase;

  /** Seuls les mots entiers correspondent. */
  public final boolean fWholeWord;

  /**
   * Both flags are final, so an instance cannot change after it is built.
   */
  public FullTextOptions(boolean pIgnoreCase, boolean pWholeWord) {
    fIgnoreCase = pIgnoreCase;
    fWholeWord = pWholeWord;
  }
}
