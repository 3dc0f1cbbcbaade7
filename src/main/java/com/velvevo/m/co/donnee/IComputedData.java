package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée calculée pour un dialogue, un propriétaire et des arguments fixés.
 */
public interface IComputedData {

  /**
   * Noeud d'une donnée sans valeur (celui de la donnée nulle, IData.NULL).
   */
  public static final Node NULL_NODE = null;


  /**
   * The dialog, owner and arguments were fixed by IData.compute, so these getters take no
   * parameters.
   */
  public String getMime() throws Exception;

  public String getUrlRes() throws Exception;

  public String getString() throws Exception;

  /**
   * May return NULL_NODE for data without a value. HDonneeUtils writes nothing in that case.
   */
  public Node getNode() throws Exception;

  /**
   * true si la valeur est une ressource (getUrlRes) plutôt qu'un texte.
   */
  public boolean isResRef() throws Exception;

  public void writeValue(Writer pWriter) throws Exception;
}
