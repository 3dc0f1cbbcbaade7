package eu.velvevo.diff.bcd.utils;

import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;

/**
 * Une instance de SeriesWalker permet de découper une liste de noeuds d'un arbre B ou d'un arbre C en trois parties :
 * - les noeuds présents dans la mise en regard avec l'arbre B
 * - les noeuds supprimés de l'arbre B
 * - les noeuds ajoutés à l'arbre B
 * 
 * Cette classe sert par exemple à itérer sur toutes les mises en regard possibles des noeuds de deux listes de noeuds de B et C, 
 * en cherchant éventuellement le meilleur score de mise en regard parmi les noeuds des deux listes.
 *
 */
public class SeriesWalker {
  
  /**
   * Largest number of B nodes that can stay visible: the smaller of the two list lengths.
   * fBNodes.length minus this value is how many B nodes must always stay hidden.
   */
  protected int fMaxSeriesSize;
  
  protected IDiffBNode[] fBNodes;
  /**
   * Real indexes of the hidden B nodes. Only the first fBBranchSize entries count, and they are
   * kept strictly ascending; every lookup below relies on that order.
   */
  protected int[] fBBranch;
  protected int fBBranchSize;
  /**
   * Kept equal to fBNodes.length - fBBranchSize by every step.
   */
  protected int fCountVisibleBNodes;

  protected IDiffCNode[] fCNodes;
  /**
   * Real indexes of the hidden C nodes, ascending. Their count is set so that visible C nodes
   * always equal visible B nodes.
   */
  protected int[] fCBranch;
  protected int fCBranchSize;

  public SeriesWalker(IDiffBNode[] pBNodes, IDiffCNode[] pCNodes) {
    // Pour les noeuds de B :
    // Calcul de la taille maxi de la série à extraire parmi les B
    // En fait, on extrait le max possible entre les deux, 
    // même si cela entraine la suite de la comparaison à considérer certains "changés" comme des supprimés/ajoutés 
    fMaxSeriesSize = Math.min(pBNodes.length, pCNodes.length);
    fBNodes = pBNodes;
    fBBranch = new int[pBNodes.length];
    fCountVisibleBNodes = fMaxSeriesSize;
    
    int vNodesToHide = pBNodes.length - fMaxSeriesSize;
    if(vNodesToHide <= 0) {
      fBBranchSize = 0;
    } else {
      // Dans un premier temps on "cache" les premiers noeuds parmi les supprimés (on démarrera à la prochaine itération). 
      for(int i=0; i<vNodesToHide; i++) fBBranch[i] = i; 
      fBBranchSize = vNodesToHide;
    }
    
    /// Pour les noeuds de C :
    // Tous les noeuds de C ont été extraits (par principe, nous ne faisons jamais d'ajout/retrait de Cs)
    fCNodes = pCNodes;
    fCBranch = new int[pCNodes.length];
    fCBranchSize = 0;
    
  }
  
  // =================================================================================
  //                               Méthodes B NODES
  // =================================================================================
  public int countVisibleBNodes() { return fCountVisibleBNodes; }
  public int countHiddenBNodes() { return fBBranchSize; }
  
  public IDiffBNode getVisibleBNode(int pIdx) {
    int i=0;
    // Converts a visible index to a real one: each hidden index at or before the running position
    // pushes it one further. With hidden {0,2}, visible index 1 gives real index 3.
    while(i < fBBranchSize && fBBranch[i] <= pIdx) { pIdx++; i++; }
    // Returns null when pIdx is past the last visible node.
    return pIdx < fBNodes.length ? fBNodes[pIdx] : null;
  }
  
  public int getRealIdxVisibleBNode(int pIdx) {
    int i=0;
    while(i < fBBranchSize && fBBranch[i] <= pIdx) { pIdx++; i++; }
    return pIdx < fBNodes.length ? pIdx : -1;
  }
  
  public IDiffBNode getHiddenBNode(int pIdx) {
    for(int i=0; i<fBBranchSize; i++) {
      if(pIdx == 0) return fBNodes[fBBranch[i]];
      pIdx--;
    }
    return null;
  }
  
  public int getRealIdxHiddenBNode(int pIdx) {
    for(int i=0; i<fBBranchSize; i++) {
      if(pIdx == 0) return fBBranch[i];
      pIdx--;
    }
    return -1;
  }
  
  /**
   * Recherche le prochain noeud caché, après la position indiquée. 
   * On retourne l'index du prochain "branch" défini après AfterRealIdx. 
   * 
   * @param pAfterRealIdx
   * @return retourne -1 si pas de branch défini après pAfterRealIdx.
   */
  public int getNextHiddenBNode(int pAfterRealIdx) {
    for(int i=0; i<fBBranchSize; i++) {
      // Ascending order makes the first match the nearest hidden index after pAfterRealIdx.
      if(fBBranch[i] > pAfterRealIdx) return fBBranch[i];
    }
    return -1;
  }
  
  public boolean isBNodeVisible(int pRealIdx) {
    for(int i=0; i<fBBranchSize; i++) {
      if(fBBranch[i] == pRealIdx) return false;
    }
    return true;
  }
  
  /**
   * Calcule la prochaine série. 
   * @return false si pas de prochaine série. 
   */
  public boolean nextSeriesBNodes() {
    // Walks through hidden sets in lexicographic order. It extends the set with the index just
    // after the last hidden one while it can, and otherwise lets nextBranchBNodes advance. With 3
    // B and 3 C nodes the sets are {}, {0}, {0,1}, {0,1,2}, {0,2}, {1}, {1,2}, {2}, and then it
    // returns false.
    if(fBBranchSize < fBNodes.length) {
      // Ajout d'un noeud de plus à la série...
      if(fBBranchSize == 0) {
        fBBranch[fBBranchSize++] = 0;
        fCountVisibleBNodes--;
        return true;
      }
      else if(fBBranch[fBBranchSize-1] < fBNodes.length - 1) {
        fBBranch[fBBranchSize] = fBBranch[fBBranchSize-1]+1;
        fBBranchSize++;
        fCountVisibleBNodes--;
        return true;
      }
    }
    return nextBranchBNodes();
  }

  /**
   * Passe au prochain noeud, en supprimant d'autres noeuds...
   * @return false si on a dépassé la dernière itération. 
   */
  public boolean nextBranchBNodes() {
    // At least this many B nodes stay hidden, so visible B nodes never outnumber the C nodes.
    int vMinBranchSize = fBNodes.length - fMaxSeriesSize;
    int i=fBBranchSize - 1;
    while(i >= 0) {
      if(fBBranch[i] < fBNodes.length - 1) {
        // Entry i may only be incremented if the entries that must follow it can still take
        // consecutive indexes below fBNodes.length.
        if(fBNodes.length - fBBranch[i] > vMinBranchSize - i) {
          int j;
          fBBranch[i++]++;
          // Refills up to the minimum with consecutive indexes and drops any later entries, so the
          // new size is the larger of i and vMinBranchSize.
          for(j=i; j<vMinBranchSize; j++) {
            fBBranch[j] = fBBranch[j-1]+1;
          }
          fBBranchSize = j;
          fCountVisibleBNodes = fBNodes.length - fBBranchSize;
          return true;
        }
      }
      i--;
    }
    return false;
  }
  
  public String getBNodesMap(boolean pWithBranchesIdx) {
    // Debug map: '.' for visible, 'X' for hidden, optionally followed by the hidden indexes, e.g.
    // "X.X 0-2-". The capacity is only a hint.
    StringBuilder vSb = new StringBuilder(pWithBranchesIdx ? fBNodes.length*4+1 : fBNodes.length);
    int s = fBNodes.length;
    for(int i=0; i<s; i++) {
      vSb.append(isBNodeVisible(i) ? '.' : 'X');
    }
    if(pWithBranchesIdx) {
      vSb.append(' ');
      for(int i=0; i<fBBranchSize; i++) {
        vSb.append(fBBranch[i]);
        vSb.append('-');
      }
    }
    return vSb.toString();
  }
  
  // =================================================================================
  //                               Méthodes C NODES
  // =================================================================================
  public void initIteratorForCNodes() {
    // Must be called again after each B step. It hides the first C nodes so that visible C nodes
    // equal visible B nodes. The result is never negative, since visible B nodes never exceed the
    // smaller length.
    fCBranchSize = fCNodes.length - fCountVisibleBNodes;
    for(int i=0; i<fCBranchSize; i++) fCBranch[i] = i;
  }
    
  /**
   * Equal to the visible B count because of how initIteratorForCNodes sets the hidden C count.
   */
  public int countVisibleCNodes() { return fCountVisibleBNodes; }
  public int countHiddenCNodes() { return fCBranchSize; }
  
  public IDiffCNode getVisibleCNode(int pIdx) {
    int i=0;
    while(i < fCBranchSize && fCBranch[i] <= pIdx) { pIdx++; i++; }
    return pIdx < fCNodes.length ? fCNodes[pIdx] : null;
  }
  
  public int getRealIdxVisibleCNode(int pIdx) {
    int i=0;
    while(i < fCBranchSize && fCBranch[i] <= pIdx) { pIdx++; i++; }
    return pIdx < fCNodes.length ? pIdx : -1;
  }
  
  public IDiffCNode getHiddenCNode(int pIdx) {
    for(int i=0; i<fCBranchSize; i++) {
      if(pIdx == 0) return fCNodes[fCBranch[i]];
      pIdx--;
    }
    return null;
  }
  
  public int getRealIdxHiddenCNode(int pIdx) {
    for(int i=0; i<fCBranchSize; i++) {
      if(pIdx == 0) return fCBranch[i];
      pIdx--;
    }
    return -1;
  }
  
  /**
   * Recherche le prochain noeud caché, après la position indiquée. 
   * On retourne l'index du prochain "branch" défini après AfterRealIdx. 
   * 
   * @param pAfterRealIdx
   * @return retourne -1 si pas de branch défini après pAfterRealIdx.
   */
  public int getNextHiddenCNode(int pAfterRealIdx) {
    for(int i=0; i<fCBranchSize; i++) {
      if(fCBranch[i] > pAfterRealIdx) return fCBranch[i];
    }
    return -1;
  }
  
  public boolean isCNodeVisible(int pRealIdx) {
    for(int i=0; i<fCBranchSize; i++) {
      if(fCBranch[i] == pRealIdx) return false;
    }
    return true;
  }
  
  /**
   * Recherche la position dans les B où s'insère le noeud C ajouté.
   * @param pCNode
   * @return l'index dans les B correspondant au premier noeud B étant après l'index. Retourne -1 si pCNode n'est pas dans la liste des noeuds C
   */
  public int findOffsetAddedCNodeInBase(IDiffCNode pCNode) {
    int s = fCNodes.length;
    for(int i=0; i<s; i++) {
      // Compares by identity, not equals.
      if(fCNodes[i] == pCNode) {
        //  On recherche le prochain C présent
        i++;
        while(i < s &&  ! isCNodeVisible(i)) i++;
        int vRealOffsetCNode;
        // If no visible C node follows, the added node goes after the last B node.
        if(i == s) {
          return fBNodes.length;
        } else {
          vRealOffsetCNode = i;
          // Conversion de l'index réel de ce C en index visible, puis en index réel dans les B
          for(int k=0; k<fCBranchSize && fCBranch[k] <= vRealOffsetCNode; k++) i--;
          return getRealIdxVisibleBNode(i);
        }
      }
    }
    return -1;
  }
  
  /**
   * Calcule la prochaine série. 
   * @return false si pas de prochaine série. 
   */
  public boolean nextSeriesCNodes() {
    // Unlike the B walk, the number of hidden C nodes stays fixed; this moves to the next
    // combination in lexicographic order. With 4 C nodes and 2 hidden: {0,1}, {0,2}, {0,3}, {1,2},
    // {1,3}, {2,3}, then false. With none hidden it returns false at once.
    int i=fCBranchSize - 1;
    while(i >= 0) {
      if(fCBranch[i] < fCNodes.length - 1) {
        if(fCNodes.length - fCBranch[i] > fCBranchSize - i) {
          int j;
          fCBranch[i++]++;
          for(j=i; j<fCBranchSize; j++) {
            fCBranch[j] = fCBranch[j-1]+1;
          }
          return true;
        }
      }
      i--;
    }
    return false;
  }
  
  public String getCNodesMap(boolean pWithBranchesIdx) {
    StringBuilder vSb = new StringBuilder(pWithBranchesIdx ? fCNodes.length*4+1 : fCNodes.length);
    int s = fCNodes.length;
    for(int i=0; i<s; i++) {
      vSb.append(isCNodeVisible(i) ? '.' : 'X');
    }
    if(pWithBranchesIdx) {
      vSb.append(' ');
      for(int i=0; i<fCBranchSize; i++) {
        vSb.append(fCBranch[i]);
        vSb.append('-');
      }
    }
    return vSb.toString();
  }
}
