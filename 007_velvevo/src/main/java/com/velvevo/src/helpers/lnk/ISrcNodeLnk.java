package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;

/**
 * NULL stands for "not found" where null would be ambiguous; SrcNodeLnkBase.findNodeLnk returns it
 * for any unresolved path.
 */
public interface ISrcNodeLnk extends ISrcNode {
  
  // Destiné aux cas où null n'est pas une sortie de status cohérente. 
  public static final ISrcNodeLnk NULL = new SrcNodeLnkNull();

  /**
   * Null for a root node, whose name and URI are then both "" in SrcNodeLnkBase.
   */
  ISrcNodeLnk getNodeLnkParent();

  /**
   * Affecte le parent du node et retourne ce node afin de faciliter l'écriture de certains traitements.
   * 
   * @param pParent
   *          le noeud parent du node.
   * @return ce node.
   * @throws Exception
   */
  ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception;

  /**
   * Retourne le node correspondant au chemin relatif au node appelé.
   * La différence entre cette méthode et la méthode <code>findNodeByPath</code> est qu'aucune heuristique
   * sur la racine n'est mise en place. En l'occurrence il n'y a pas de gestion d'un chemin commençant
   * par un "/".
   * @param pPath
   * @param pOffset la position dans la chaine du chemin où commence la recherche... 
   * @return
   * @throws Exception
   */
  ISrcNodeLnk findNodeLnk(String pPath, int pOffset) throws Exception;

  /** Change le nom du ItemLnk, retourne le node dont on a changé le nom. */
  ISrcNodeLnk overideSrcName(String pName);

}
