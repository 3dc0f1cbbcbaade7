package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;

/**
 * Interface d'un SrcNode chaîné à un parent, dont l'uri est construite de façon cumulative depuis la racine
 * de l'arbre. <br>
 * Les méthodes de redéfinition du parent et du nom permettent de recalculer cette uri propre.
 */
public interface ISrcNodeLnk extends ISrcNode {

  /** Implémentation nulle de ISrcNodeLnk.
   * 
   */
  public static final ISrcNodeLnk NULL = new SrcNodeLnkNull();
  
  /** Recherche un node en parcourant successivement les différents
   * segments d'un chemin, à partir de l'offset donné.<br>
   * Un segment vide ou "." désigne le node courant, ".." désigne le parent.
   * <br>
   * @param pPath la suite de noms de nodes séparés par '/'.
   * @param pOffset l'offset du premier caractère à lire dans le chemin.
   * @return le node trouvé ou ISrcNodeLnk.NULL si le chemin n'aboutit pas.
   */
  public ISrcNodeLnk findNodeLnk(String pPath, int pOffset);
  
  /** Retourne le parent de la ressource
   * 
   * @return l'ISrcNodeLnk parent de la ressource ou null s'il n'y a pas de parent
   */
  public ISrcNodeLnk getNodeLnkParent();
  
  /** Pose le parent de la ressource.<br>
   * 
   * @param pParent le parent posé
   * @return this
   */
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent);
  
  /** Permet d'imposer un nom de ressource à la ressource courante.<br>
   * Ce nom remplace celui retourné par getOriginalContentName().<br>
   * 
   * @param pName le nom imposé à la ressource
   * @return this
   */
  public ISrcNodeLnk overideContentName(String pName);
}
