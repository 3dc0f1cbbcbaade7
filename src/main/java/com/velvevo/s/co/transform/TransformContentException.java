package com.velvevo.s.co.transform;

/**
 * Transformation impossible à cause du contenu de la source (format illisible...) : l'erreur est
 * déterministe, la même source la redonnera.
 */
public class TransformContentException extends Exception {

  /**
   * The fixed value keeps serialized instances compatible while the class is unchanged.
   */
  private static final long serialVersionUID = 1L;

  public TransformContentException() {
    super();
  }

  public TransformContentException(String pMessage) {
    super(pMessage);
  }
}
