package eu.velvevo.orient.tree.impl;

import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

public class BalancedLayout implements IBalancingLayout {

  /**
   * Below this fill rate a sibling is eligible to receive entries before a split, and to absorb a
   * deleted node's entries; 0 disables both, since no rate is below 0.
   */
  protected float fFillingThreshold = 0.5f;

  /**
   * A non-root node whose fill rate drops below this after a removal is a candidate for merging
   * into a sibling; 0 disables merging.
   */
  protected float fOptimizeThreshold = 0.2f;

  /**
   * Taux de remplissage cible du nouveau noeud créé à droite lors d'une scission. À 0, le nouveau noeud ne reçoit d'entrées que si l'on n'ajoute pas
   * en fin de noeud.
   */
  protected float fTargetFillRateForNewRightNode = 0.5f;

  public BalancedLayout() {
  }

  /**
   * @param pFillingThreshold Quand on ajoute une entrée ds un slot plein, si le sibling droit (puis gauche) est moins chargé que ce seuil, on essaie de
   *          lui transférer une partie des entrées avant de scinder. À 0, on scinde directement.
   * @param pOptimizeThreshold Lorsqu'un slot ou rake est moins rempli que ce seuil, on essaie de faire adopter toutes ses entrées par son sibling gauche
   *          ou droit, puis on le supprime. À 0, ce compactage n'a jamais lieu.
   * @param pTargetFillRateForNewRightNode Taux de remplissage cible du nouveau noeud créé à droite lors d'une scission.
   */
  public BalancedLayout(float pFillingThreshold, float pOptimizeThreshold, float pTargetFillRateForNewRightNode) {
    fFillingThreshold = pFillingThreshold;
    fOptimizeThreshold = pOptimizeThreshold;
    fTargetFillRateForNewRightNode = pTargetFillRateForNewRightNode;
  }

  /**
   * Ajoute qq chose à une slot.
   */
  public <K, V> void addSpaceAndPut(RSTreeSlot<K, V> pSlot, int pOffset, K pKey, V pValue) {
    // The offset follows a binary-search convention: a value of 0 or more replaces the entry at
    // that index, a negative value -(i+1) inserts at index i. For example, -3 means insert at
    // index 2.
    RSTree<K, V> vTree = pSlot.fTree;
    RSTreeSlot<K, V> vSlot = pSlot;
    ITreeSlotProvider<K, V> vSlotProvider = vSlot.getProvider();
    int vCurrentOffset = pOffset;
    if (fFillingThreshold > 0f) {
      // On cherche d'abord à le dispatcher à droite dans un slot qui a un peu d'espace libre
      RSTreeSlot<K, V> vRightSlot = vSlot.findRightSlot();
      if (vRightSlot != null && vRightSlot.getProvider().getFillRate() < fFillingThreshold) {
        // The target is the mean of both fill rates, so with rates of 0.2 and 1.0 the right slot
        // is filled toward 0.6.
        int vMoved = vRightSlot.adoptEntriesFromLeft(vSlot, (vRightSlot.getProvider().getFillRate() + vSlotProvider.getFillRate()) / 2);
        if (vMoved > 0) {
          if (vCurrentOffset >= 0) {
            // After entries have moved right, an index at or past the new size of the left slot
            // now lies in the right slot, shifted down by that size.
            if (vCurrentOffset >= vSlotProvider.getSize()) {
              vCurrentOffset -= vSlotProvider.getSize();
              vSlotProvider = vRightSlot.getProvider();
              vSlot = vRightSlot;
            }
            if (vSlot.replace(vCurrentOffset, pKey, pValue)) {
              return;
            }
          } else {
            // Insertion at exactly the new size stays in the left slot as an append, so the move
            // happens only when the index is strictly past the size.
            if (-vCurrentOffset - 1 > vSlotProvider.getSize()) {
              vCurrentOffset += vSlotProvider.getSize();
              vSlotProvider = vRightSlot.getProvider();
              vSlot = vRightSlot;
            }
            if (vSlot.insert(-vCurrentOffset - 1, pKey, pValue)) {
              return;
            }
          }
        }
      }
      // The left sibling is tried only if the target did not move to the right slot, so entries
      // are never shuffled in both directions.
      if (vSlot == pSlot) { // Pas de chance à droite, alors on cherche toujours à le dispatche mais à gauche, quitte à changer d'exemplaire
        RSTreeSlot<K, V> vLeftSlot = vSlot.findLeftSlot();
        if (vLeftSlot != null && vLeftSlot.getProvider().getFillRate() < fFillingThreshold) {
          ITreeSlotProvider<K, V> vLeftSlotProvider = vLeftSlot.getProvider();
          int vMoved = vLeftSlot.adoptEntriesFromRight(vSlot, (vLeftSlot.getProvider().getFillRate() + vSlotProvider.getFillRate()) / 2);
          if (vMoved > 0) {
            if (vCurrentOffset >= 0) {
              // Entries taken by the left slot come from the start of this slot, so every index
              // shifts down by the number moved. An index that becomes negative now falls inside
              // the left slot.
              vCurrentOffset -= vMoved;
              if (vCurrentOffset < 0) {
                vCurrentOffset += vLeftSlotProvider.getSize();
                vSlotProvider = vLeftSlotProvider;
                vSlot = vLeftSlot;
              }
              if (vSlot.replace(vCurrentOffset, pKey, pValue)) {
                return;
              }
            } else {
              vCurrentOffset += vMoved;
              // For an insert, vCurrentOffset >= -1 means the insertion index is 0 or less. It is
              // then remapped to an append position or later in the left slot.
              if (vCurrentOffset >= -1) {
                vCurrentOffset -= vLeftSlotProvider.getSize();
                vSlotProvider = vLeftSlotProvider;
                vSlot = vLeftSlot;
              }
              if (vSlot.insert(-vCurrentOffset - 1, pKey, pValue)) {
                return;
              }
            }
          }
        }
      }
    }
    RSTreeSlot<K, V> vNewSlot;
    // A root slot has no parent to hold a sibling, so a new root rake is created above it and the
    // new slot goes at index 1, right after it.
    if (vSlot.fParent == null) { // Le slot est la racine!
      vTree.createRakeAsRoot(vSlot);
      RSTreeRake<K, V> vParent = (RSTreeRake<K, V>) vTree.fRoot;
      vNewSlot = vParent.insertNewSlot(1);
    } else {
      // On demande au rake parent d'insérer un nouveau slot après nous
      vNewSlot = vSlot.fParent.insertNewSlot(vSlot.fOffsetInParent + 1);
      // A null result means the parent rake is full, so the parent is split. This may recurse up
      // to the root.
      if (vNewSlot == null) { // Transbord du rake parent!!
        // on demande de scindé le rake et d'insérer le slot à la bonne place (ou de servir recycler une place libre à l'issue de l'échange bénéfique de
        // la droite vers la gauche)
        vNewSlot = splitRakeAndInsertNewSlot(vSlot.fParent, vSlot.fOffsetInParent + 1);
      }
    }
    if (fTargetFillRateForNewRightNode == 0f) { // high performance = répartition naturelle
      // With a zero target rate, an append at the end leaves the new slot empty, which suits
      // sequential inserts. Otherwise a small share moves over so the tail can go right.
      if (-vCurrentOffset - 1 != vSlotProvider.getSize()) // Si l'on n'ajoute pas en fin de slot
      {
        vNewSlot.adoptEntriesFromLeft(vSlot, 0.1f);
      }
    } else {
      vNewSlot.adoptEntriesFromLeft(vSlot, fTargetFillRateForNewRightNode); // On remplit le nouveau slot jusqu'au taux cible
    }
    if (vCurrentOffset >= 0) {
      // After the split, any index beyond what is left in the old slot belongs to the new right
      // slot.
      if (vCurrentOffset >= vSlotProvider.getSize()) {
        vCurrentOffset -= vSlotProvider.getSize();
        vSlotProvider = vNewSlot.getProvider();
        vSlot = vNewSlot;
      }
      if (vSlot.replace(vCurrentOffset, pKey, pValue)) {
        return;
      }
      // Ce cas ne devrait jamais arriver : on repasse par l'arbre
      vTree.put(pKey, pValue);
    } else {
      if (-vCurrentOffset - 1 >= vSlotProvider.getSize()) {
        vCurrentOffset += vSlotProvider.getSize();
        vSlotProvider = vNewSlot.getProvider();
        vSlot = vNewSlot;
      }
      if (vSlot.insert(-vCurrentOffset - 1, pKey, pValue)) {
        return;
      }
      // Ce cas ne devrait jamais arriver : on repasse par l'arbre
      vTree.put(pKey, pValue);
    }
  }

  /**
   * Appelé suite à suppression d'une entrée d'un slot ou rake. Si le noeud est bien trop vide et qu'un sibling proche peut adopter ses données, on le
   * supprime.
   */
  public <K, V> void onRemovedEntry(RSTreeNode<K, V> pNode) {
    // The root is never merged away, whatever its fill rate.
    if ((pNode.fParent != null) && (pNode.fProvider.getFillRate() < fOptimizeThreshold)) {
      if (pNode.isRake()) {
        tryToDeleteRake((RSTreeRake<K, V>) pNode);
      } else {
        tryToDeleteSlot((RSTreeSlot<K, V>) pNode);
      }
    }
  }

  /**
   * On garde en mémoire la première moitié des noeuds visités et l'on décharge les suivants. La racine n'est jamais déchargée, ni les branches dirty si
   * l'arbre est dirty.
   */
  public <K, V> void freeMemory(RSTreeNode<K, V> pRoot, float pRate) {
    int vCountNodes = pRoot.countNodesInMemory();
    // Half the nodes currently in memory are kept in visit order. pRate is not used.
    int vLimit = vCountNodes / 2;
    if (pRoot.getTree().getProvider().isTreeDirty()) {
      pRoot.accept(new FreeMemExcludeDirtyVisitor(vLimit), true);
    } else {
      pRoot.accept(new FreeMemVisitor(vLimit), true);
    }
  }

  protected class FreeMemVisitor implements IRSTreeNodeVisitor {
    protected int fCount = 0;
    protected int fLimit = 0;

    public FreeMemVisitor(int pLimit) {
      fLimit = pLimit;
    }

    public <K, V> Result visitNode(RSTreeNode<K, V> pNode) {
      // The first fLimit+1 visited nodes are counted and kept. Every node after that is unloaded
      // along with its subtree.
      if (fLimit < fCount) {
        if (pNode.getParent() != null) { // On ne décharge jamais la racine
          pNode.getParent().removeChildFromMemory(pNode);
        }
        return Result.skipChildren;// Pas besoin d'expoler les fils, ils sont en dessous et tombent tous aussi
      }
      fCount++;
      return Result.gotoNext;
    }
  }

  protected class FreeMemExcludeDirtyVisitor implements IRSTreeNodeVisitor {
    protected int fCount = 0;
    protected int fLimit = 0;

    public FreeMemExcludeDirtyVisitor(int pLimit) {
      fLimit = pLimit;
    }

    public <K, V> Result visitNode(RSTreeNode<K, V> pNode) {
      if ((fLimit < fCount) && (pNode.getParent() != null)) { // On ne décharge jamais la racine
        // A dirty branch is kept and its children are still visited, so clean subtrees inside it
        // can be unloaded.
        if (pNode.isBranchDirty()) {
          return Result.gotoNext;
        } else {
          pNode.getParent().removeChildFromMemory(pNode);
          return Result.skipChildren; // Pas besoin d'expoler les fils, ils sont en dessous et tombent tous aussi
        }
      }
      fCount++;
      return Result.gotoNext;
    }
  }

  /**
   * Un slot vient de tomber en dessous du seuil d'optimisation. Si son sibling droite ou gauche peut absorber toutes ses données alors on les adopte tous
   * et l'on supprime le slot.
   */
  protected <K, V> void tryToDeleteSlot(RSTreeSlot<K, V> pNode) {
    // The left sibling is tried first. Only a sibling under the filling threshold is asked, and it
    // must accept all entries before this slot is deleted.
    RSTreeSlot<K, V> vLeftNode = pNode.findLeftSlot();
    if ((vLeftNode != null) && (vLeftNode.getProvider().getFillRate() < fFillingThreshold)) {
      if (vLeftNode.adoptAllEntriesFromRight(pNode)) {
        pNode.deleteNode();
        return;
      }
    }
    RSTreeSlot<K, V> vRightNode = pNode.findRightSlot();
    if ((vRightNode != null) && (vRightNode.getProvider().getFillRate() < fFillingThreshold)) {
      if (vRightNode.adoptAllEntriesFromLeft(pNode)) {
        pNode.deleteNode();
        return;
      }
    }
  }

  /**
   * Un rake vient de tomber en dessous du seuil d'optimisation. Si son cousin droite ou gauche (lui aussi rake) peut absorber toutes ses données alors on
   * les adopte tous et l'on supprime le rake.
   */
  protected <K, V> void tryToDeleteRake(RSTreeRake<K, V> pNode) {
    RSTreeNode<K, V> vLeftNode = pNode.fParent.findLeftCousin(pNode.getOffsetInParent());
    // Only rake cousins are accepted, because a rake's entries are child nodes and can only be
    // adopted by another rake.
    if ((vLeftNode != null) && (vLeftNode.getProvider().getFillRate() < fFillingThreshold) && vLeftNode.isRake()) {
      if (vLeftNode.adoptAllEntriesFromRight(pNode)) { // Le node à gauche à la capacité d'adopter les données du rake moins rempli
        pNode.deleteNode();
        return;
      }
    }
    RSTreeNode<K, V> vRightNode = pNode.fParent.findRightCousin(pNode.getOffsetInParent());
    if ((vRightNode != null) && (vRightNode.getProvider().getFillRate() < fFillingThreshold) && vRightNode.isRake()) {
      if (vRightNode.adoptAllEntriesFromLeft(pNode)) { // Le node à droite à la capacité d'adopter les données
        pNode.deleteNode();
        return;
      }
    }
  }

  /**
   * Scinde un rake pour loger un nouveau rake.
   */
  protected <K, V> RSTreeRake<K, V> splitRakeAndInsertNewRake(RSTreeRake<K, V> pRakeToSplit, int pInsertPoint) {
    RSTree<K, V> vTree = pRakeToSplit.fTree;
    RSTreeRake<K, V> vRake = pRakeToSplit;
    ITreeRakeProvider<K, V> vRakeProvider = vRake.getProvider();
    int vInsertPoint = pInsertPoint;
    if (fFillingThreshold > 0f) {
      // On cherche d'abord à le dispatcher à droite dans un rake qui a un peu d'espace libre
      RSTreeNode<K, V> vCousin = (vRake.fParent != null) ? vRake.fParent.findRightCousin(vRake.getOffsetInParent()) : null;
      if (vCousin != null && vCousin.isRake() && vCousin.getProvider().getFillRate() < fFillingThreshold) {
        RSTreeRake<K, V> vRightRake = (RSTreeRake<K, V>) vCousin;
        int vMoved = vRightRake.adoptEntriesFromLeft(vRake, (vRightRake.getProvider().getFillRate() + vRakeProvider.getFillRate()) / 2);
        if (vMoved > 0) {
          // The strict comparison keeps an insert at the exact end of the left rake in that rake.
          if (vInsertPoint > vRakeProvider.getSize()) {
            vInsertPoint -= vRakeProvider.getSize();
            vRakeProvider = vRightRake.getProvider();
            vRake = vRightRake;
          }
          RSTreeRake<K, V> vNewRake = vRake.insertNewRake(vInsertPoint);
          if (vNewRake != null) {
            return vNewRake;
          }
        }
      }
      if (vRake == pRakeToSplit) { // Pas de chance à droite, alors on cherche toujours à le dispatche mais à gauche, quitte à changer d'exemplaire
        vCousin = (vRake.fParent != null) ? vRake.fParent.findLeftCousin(vRake.getOffsetInParent()) : null;
        if (vCousin != null && vCousin.isRake() && vCousin.getProvider().getFillRate() < fFillingThreshold) {
          RSTreeRake<K, V> vLeftRake = (RSTreeRake<K, V>) vCousin;
          ITreeRakeProvider<K, V> vLeftProvider = vLeftRake.getProvider();
          int vMoved = vLeftRake.adoptEntriesFromRight(vRake, (vLeftProvider.getFillRate() + vRakeProvider.getFillRate()) / 2);
          if (vMoved > 0) {
            vInsertPoint -= vMoved;
            if (vInsertPoint < 0) {
              vInsertPoint += vLeftProvider.getSize();
              vRakeProvider = vLeftProvider;
              vRake = vLeftRake;
            }
            RSTreeRake<K, V> vNewRake = vRake.insertNewRake(vInsertPoint);
            if (vNewRake != null) {
              return vNewRake;
            }
          }
        }
      }
    }
    RSTreeRake<K, V> vNewRake;
    // Splitting the root rake adds a new root above it, so the tree grows one level.
    if (vRake.fParent == null) { // Le rake est la racine!
      vTree.createRakeAsRoot(vRake);
      RSTreeRake<K, V> vParent = (RSTreeRake<K, V>) vTree.fRoot;
      vNewRake = vParent.insertNewRake(1);
    } else {
      // On demande au rake parent d'insérer un nouveau rake après nous
      vNewRake = vRake.fParent.insertNewRake(vRake.fOffsetInParent + 1);
      if (vNewRake == null) { // Transbord du rake parent!!
        // on demande de scindé le rake et d'insérer le rake à la bonne place
        vNewRake = splitRakeAndInsertNewRake(vRake.fParent, vRake.fOffsetInParent + 1);
      }
    }
    if (fTargetFillRateForNewRightNode == 0f) { // high performance = répartition naturelle
      if (vInsertPoint != vRakeProvider.getSize()) // Si l'on n'ajoute pas en fin de rake
      {
        vNewRake.adoptEntriesFromLeft(vRake, 0.1f);
      }
    } else {
      vNewRake.adoptEntriesFromLeft(vRake, fTargetFillRateForNewRightNode); // On remplit le nouveau rake jusqu'au taux cible
    }
    if (vInsertPoint >= vRakeProvider.getSize()) {
      vInsertPoint -= vRakeProvider.getSize();
      vRakeProvider = vNewRake.getProvider();
      vRake = vNewRake;
    }
    return vRake.insertNewRake(vInsertPoint);
  }

  /**
   * Scinde un rake pour loger un nouveau slot.
   */
  protected <K, V> RSTreeSlot<K, V> splitRakeAndInsertNewSlot(RSTreeRake<K, V> pRakeToSplit, int pInsertPoint) {
    RSTree<K, V> vTree = pRakeToSplit.fTree;
    RSTreeRake<K, V> vRake = pRakeToSplit;
    ITreeRakeProvider<K, V> vRakeProvider = vRake.getProvider();
    int vInsertPoint = pInsertPoint;
    if (fFillingThreshold > 0f) {
      // On cherche d'abord à le dispatcher à droite dans un rake qui a un peu d'espace libre
      RSTreeNode<K, V> vCousin = vRake.findRightCousin(vInsertPoint);
      if (vCousin != null && vCousin.isRake() && vCousin.getProvider().getFillRate() < fFillingThreshold) {
        RSTreeRake<K, V> vRightRake = (RSTreeRake<K, V>) vCousin;
        int vMoved = vRightRake.adoptEntriesFromLeft(vRake, (vRightRake.getProvider().getFillRate() + vRakeProvider.getFillRate()) / 2);
        if (vMoved > 0) {
          if (vInsertPoint > vRakeProvider.getSize()) {
            vInsertPoint -= vRakeProvider.getSize();
            vRakeProvider = vRightRake.getProvider();
            vRake = vRightRake;
          }
          RSTreeSlot<K, V> vNewSlot = vRake.insertNewSlot(vInsertPoint);
          if (vNewSlot != null) {
            return vNewSlot;
          }
        }
      }
      if (vRake == pRakeToSplit) { // Pas de chance à droite, alors on cherche toujours à le dispatche mais à gauche, quitte à changer d'exemplaire
        vCousin = vRake.findLeftCousin(vInsertPoint);
        if (vCousin != null && vCousin.isRake() && vCousin.getProvider().getFillRate() < fFillingThreshold) {
          RSTreeRake<K, V> vLeftRake = (RSTreeRake<K, V>) vCousin;
          ITreeRakeProvider<K, V> vLeftProvider = vLeftRake.getProvider();
          int vMoved = vLeftRake.adoptEntriesFromRight(vRake, (vLeftProvider.getFillRate() + vRakeProvider.getFillRate()) / 2);
          if (vMoved > 0) {
            vInsertPoint -= vMoved;
            if (vInsertPoint < 0) {
              vInsertPoint += vLeftProvider.getSize();
              vRakeProvider = vLeftProvider;
              vRake = vLeftRake;
            }
            RSTreeSlot<K, V> vNewSlot = vRake.insertNewSlot(vInsertPoint);
            if (vNewSlot != null) {
              return vNewSlot;
            }
          }
        }
      }
    }
    RSTreeRake<K, V> vNewRake;
    if (vRake.fParent == null) { // Le rake est la racine!
      vTree.createRakeAsRoot(vRake);
      RSTreeRake<K, V> vParent = (RSTreeRake<K, V>) vTree.fRoot;
      vNewRake = vParent.insertNewRake(1);
    } else {
      // On demande au rake parent d'insérer un nouveau rake après nous
      vNewRake = vRake.fParent.insertNewRake(vRake.fOffsetInParent + 1);
      if (vNewRake == null) { // Transbord du rake parent!!
        // on demande de scindé le rake et d'insérer le rake à la bonne place
        vNewRake = splitRakeAndInsertNewRake(vRake.fParent, vRake.fOffsetInParent + 1);
      }
    }
    if (fTargetFillRateForNewRightNode == 0f) { // high performance = répartition naturelle
      if (vInsertPoint != vRakeProvider.getSize()) // Si l'on n'ajoute pas en fin de rake
      {
        vNewRake.adoptEntriesFromLeft(vRake, 0.1f);
      }
    } else {
      vNewRake.adoptEntriesFromLeft(vRake, fTargetFillRateForNewRightNode); // On remplit le nouveau rake jusqu'au taux cible
    }
    // An insert point equal to the remaining size lands at the start of the new rake, not at the
    // end of the old one.
    if (vInsertPoint >= vRakeProvider.getSize()) {
      vInsertPoint -= vRakeProvider.getSize();
      vRakeProvider = vNewRake.getProvider();
      vRake = vNewRake;
    }
    return vRake.insertNewSlot(vInsertPoint);
  }

}
