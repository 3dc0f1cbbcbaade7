package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

/**
 * Loader d'un système de sources : handler SAX de l'élément <code>source</code> qui construit le système.
 */
public interface ISrcSystemLoader extends IFragmentSaxHandler {

  /** Document dans lequel la définition est lue (les chemins relatifs partent de lui). */
  public void setSourceDefinition(ISrcNode pDocSource);

  /** Propriétaire donné au système construit. */
  public void setOwner(Object pOwner);

  /**
   * Owner handed to the built system when that system has none, and to the loaders of wrapped
   * sub-systems.
   */
  public Object getOwner();

  /** Le système construit (après la lecture de l'élément). */
  public ISrcSystem getSrcSystem();

}
