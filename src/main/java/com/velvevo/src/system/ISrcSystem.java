package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import org.xml.sax.ContentHandler;

/**
 * Système de sources : fournit le noeud racine d'une source et sait publier sa définition XML (élément
 * <code>source</code> dont l'attribut <code>type</code> désigne le loader, voir {@link SrcSystemFactory}).
 */
public interface ISrcSystem {

  /** Noeud racine (uri "") de la source. */
  public ISrcNode getStartSrcNode() throws Exception;

  /** Écrit la définition XML de ce système. */
  public void publishDefinition(ContentHandler pHandler) throws Exception;

  /** Serveur des contenus de la source : son noeud racine. */
  public default ISrcNode getSrcServer() throws Exception {
    // Returns the root node by default; a system whose contents are served by another node
    // overrides this.
    return getStartSrcNode();
  }

  /** Objet propriétaire (univers, atelier...) de ce système. */
  public Object getOwner();

  /**
   * Loaders and wrappers only fill this in when it is still null, so an owner set earlier is kept.
   */
  public void setOwner(Object pOwner);

}
