package com.velvevo.m.co.composant;

import org.xml.sax.SAXException;

/**
 * Levée par le lecteur d'une feuille de comportement pour arrêter la lecture une fois la définition
 * racine compilée (chargement partiel du type).
 */
public class LoadOnlyRootDefSaxException extends SAXException {

  private static final long serialVersionUID = 1L;

  /**
   * Carries only a fixed message and no cause.
   */
  public LoadOnlyRootDefSaxException() {
    super("Seule la définition racine est chargée.");
  }
}
