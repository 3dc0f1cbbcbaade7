package com.velvevo.src.helpers.walkers;

import com.velvevo.s.fw.utils.HIntArrayList;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Depth-first, pre-order walk over a node tree. The two stacks grow in step: one entry per level
 * below the root, holding that level's siblings and the index of the current one.
 */
public class SrcIteratorNode<T extends ISrcNode>{
  protected T fRoot = null;
  protected T fCurrent = null;
  protected ISrcFilterNode fFilter = null;
  protected List<List<T>> fStackSiblings = new ArrayList<>();
  /**
   * Always the same size as fStackSiblings; index i gives the position of the current node in
   * fStackSiblings.get(i).
   */
  protected HIntArrayList fStackOffsets = new HIntArrayList();

  /**
   * Constructeur. La racine doit être fixée par {@link #reset(ISrcNode)}
   */
  public SrcIteratorNode(){}

  /**
   * Constructeur
   * @param pRoot module racine de l'arborecence à traverser. Peut être modifié par {@link #reset(ISrcNode)}
   */
  public SrcIteratorNode(T pRoot){
    fRoot = pRoot;
    fCurrent = pRoot;
  }

  /**
   * Constructeur
   * @param pRoot module racine de l'arborecence à traverser. Peut être modifié par {@link #reset(ISrcNode)}
   * @param pFilter filtre à utiliser pour naviguer dans l'arborescence. Peut être modifié par {@link #setFilter(ISrcFilterNode)}
   */
  public SrcIteratorNode(T pRoot, ISrcFilterNode pFilter){
    fRoot = pRoot;
    fCurrent = pRoot;
    fFilter = pFilter;
  }

  /**
   * @param pFilter filtre à utiliser pour naviguer dans l'arborescence.
   */
  public void setFilter(ISrcFilterNode pFilter){
    fFilter = pFilter;
  }

  /**
   * Redémarre le parcours de l'arbre à la racine déyerminée par pNewRoot
   * @param pNewRoot module racine de l'arborecence à traverser.
   */
  public void reset(T pNewRoot){
    fRoot = pNewRoot;
    fCurrent = pNewRoot;
    // Clearing both stacks puts the walk back at depth zero, where moving to the parent returns
    // the root.
    fStackSiblings.clear();
    fStackOffsets.clear();
  }

  /**
   * @return le module où on est positionné.
   */
  public T getCurrentNode(){
    return fCurrent;
  }

  /**
   * Passe au prochain module dans l'arbre en commençant par les fils
   * @return le nouvel module courant. Le parcours dépend du filtre fourni par {@link #SrcIteratorNode(ISrcNode, ISrcFilterNode)}
   * @throws Exception
   */
  public T nextNode() throws Exception{
    // Order gives pre-order: children first, then next sibling, then the next sibling of the
    // nearest ancestor that has one.
    T vResult = firstChild();
    if (vResult != null) return vResult;
    vResult = nextSibling();
    if (vResult != null) return vResult;
    vResult = nextUncle();
    if (vResult != null) return vResult;
    return null;
  }

  /**
   * Passe au premier fils du module courant.
   * @return le nouvel module courant. null si le module courant n'a pas de fils.
   * @throws Exception
   */
  public T firstChild() throws Exception{
    // The child list is kept as-is on the stack, so it should not change while the walk is on this
    // level.
    List<T> vList = (List<T>)(List)fCurrent.listChildrenNodes(null);
    if (vList != null && vList.size() > 0){
      fStackSiblings.add(vList);
      fCurrent = vList.get(0);
      fStackOffsets.addInt(0);
      if(fFilter != null){
        switch(fFilter.isNodeAccepted(fCurrent)){
          case skip : 
            // A skipped node stands in for its first accepted descendant; if none is found, the
            // walk moves on to its siblings.
            if(firstChild() != null){
              return fCurrent;
            }
            break;
          case reject :
            break;
          default:
            return fCurrent;
        }
        // When no child or sibling at this level is acceptable, the level that was just pushed is
        // popped so the current node is the parent again.
        if(nextSibling() == null){
          movetoParent();
          return null;
        }
      }
      return fCurrent;
    }
    return null;
  }

  /**
   * Passe au frère suivant.
   * @return le nouvel module courant. null si le module courant est le dernier enfant de son parent.
   * @throws Exception
   */
  public T nextSibling() throws Exception{
    // Depth -1 means the current node is the root, which has no siblings.
    int vStackDepth = fStackSiblings.size() - 1;
    if (vStackDepth >= 0) {
      int vNextOffset = fStackOffsets.getInt(vStackDepth) + 1;
      List<T> vSiblings = fStackSiblings.get(vStackDepth);
      if (vSiblings.size() > vNextOffset) {
        fCurrent = vSiblings.get(vNextOffset);
        fStackOffsets.setInt(vStackDepth, vNextOffset);
        if(fFilter != null){
          switch(fFilter.isNodeAccepted(fCurrent)){
            case skip : 
              if(firstChild() != null){
                return fCurrent;
              }
              break;
            case reject :
              break;
            default:
              return fCurrent;
          }
          // When no later sibling qualifies, the node and offset are restored to the previous
          // sibling, so the position is unchanged when null is returned.
          if(nextSibling() == null){
            fCurrent = vSiblings.get(vNextOffset-1);
            fStackOffsets.setInt(vStackDepth, vNextOffset-1);
            return null;
          }
        }
        return fCurrent;
      }
    }
    return null;
  }

  /**
   * Modifie le module courant en se déplaçant cycliquement vers le haut pour prendre en compte le frère de chacun des ancêtres remontés
   * @return le nouvel module courant. null si on est remonté jusqu'à la racine.
   * @throws Exception
   */
  public T nextUncle() throws Exception{
    // Pops a level before each sibling attempt, so a null result leaves the iterator on the root
    // with empty stacks.
    T vParent = movetoParent();
    T vNextSibling;
    while (vParent != null) {
      vNextSibling = nextSibling();
      if (vNextSibling != null) return vNextSibling;
      vParent = movetoParent();
    }
    return null;
  }

  /**
   * Same as nextNode but never descends into the current node's children.
   */
  public T nextSiblingOrUncle() throws Exception{
    T vResult = nextSibling();
    if (vResult != null) return vResult;
    vResult = nextUncle();
    if (vResult != null) return vResult;
    return null;
  }

  /**
   * Passe au parent du module courant.
   * @return le nouvel module courant. null si le module courant est la racine.
   * @throws Exception
   */
  public T gotoParent() throws Exception{
    // Unlike movetoParent, keeps climbing past ancestors that the filter skips or rejects.
    int vStackDepth = fStackSiblings.size() - 1;
    if (vStackDepth >= 0) {
      fStackSiblings.remove(vStackDepth);
      fStackOffsets.remove(vStackDepth);
      if(vStackDepth == 0){
        fCurrent = fRoot;
      } else{
        vStackDepth--;
        int vCurrentOffset = fStackOffsets.getInt(vStackDepth);
        fCurrent = fStackSiblings.get(vStackDepth).get(vCurrentOffset);
      }
      if(fFilter != null){
        switch(fFilter.isNodeAccepted(fCurrent)){
          case skip : 
          case reject : 
            if(gotoParent() == null){
              return null;
            }
          // Reached by fall-through after a successful recursive climb, with fCurrent already on
          // an accepted ancestor.
          default:
        }
      }
      return fCurrent;
    }
    return null;
  }

  /**
   * Passe au parent du module courant, sans appliquer le filtre.
   * @return le nouvel module courant. null si le module courant est la racine.
   * @throws Exception
   */
  protected T movetoParent() throws Exception{
    // Pops one level without consulting the filter; used internally to undo a descent.
    int vStackDepth = fStackSiblings.size() - 1;
    if (vStackDepth >= 0) {
      fStackSiblings.remove(vStackDepth);
      fStackOffsets.remove(vStackDepth);
      if(vStackDepth == 0){
        fCurrent = fRoot;
      } else{
        vStackDepth--;
        int vCurrentOffset = fStackOffsets.getInt(vStackDepth);
        fCurrent = fStackSiblings.get(vStackDepth).get(vCurrentOffset);
      }
      return fCurrent;
    }
    return null;
  }

}
