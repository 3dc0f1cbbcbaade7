package eu.velvevo.diff.bcd.engine;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.difference.AddNode;
import eu.velvevo.diff.bcd.difference.RemoveNode;
import eu.velvevo.diff.bcd.difference.ReplaceNode;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Implémentation par défaut de {@link IDiffSchema}.
 * 
 * <p>
 * Permet en outre de définir 3 types de regroupage d'analyser :
 * </p>
 * 
 * <ul>
 * <li><b>Sequence ordonné</b> : les analyzers de la séquence servent à ajuster la position des ajouts d'éléments afin de respecter
 * l'ordre de la séquence.
 * </li>
 * <li><b>Sequence non ordonné</b> : aucun ajustement n'est effectué.
 * </li>
 * <li><b>Alternative</b> : une suppression et un ajout de noeuds relevant d'analyzers différents de l'alternative sont remplacés par
 * un remplacement du noeud supprimé par le noeud ajouté.
 * </li>
 * </ul>
 * 
 * @see ISchemaContainer#addAnalyzerMatcher(short, boolean, IAnalyzerMatcher)
 */
public class DiffSchema implements IDiffSchema, ISchemaContainer {

  // décalage dans fAnalyzers des analyzers réservés aux enfants directs
  protected static final int CHILDONLY_OFFSET = 9;

  /**
   * Index = node type for global matchers, and node type + CHILDONLY_OFFSET for matchers limited
   * to direct children. Node types must therefore lie between 0 and 8. Example: type 1 child-only
   * is at slot 10.
   */
  protected List<IAnalyzerMatcher>[] fAnalyzers = new List[CHILDONLY_OFFSET * 2];
  protected ContainerRoot fRootContainer;

  @Override
  public IDiffAnalyzer getAnalyzerFor(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext, IDiffNode pScope) {
    //Si on traite un child
    if (pScope != null && pNode.getParent() == pScope) {
      // Child-only matchers apply only when the node is a direct child of pScope and are tried
      // first. If none matches, the lookup falls back to the global list.
      List<IAnalyzerMatcher> vList = fAnalyzers[pNode.getType() + CHILDONLY_OFFSET];
      if (vList != null) {
        // Matchers are tried in insertion order, and the first match wins.
        for (IAnalyzerMatcher vMatcher : vList) {
          if (vMatcher.isMatch(pNode)) {
            return vMatcher.getAnalyzer();
          }
        }
      }
    }
    // sinon chercher dans les anayliser global
    List<IAnalyzerMatcher> vList = fAnalyzers[pNode.getType()];
    if (vList == null) {
      // Pas d'ajusteur
      return null;
    } else {
      for (IAnalyzerMatcher vMatcher : vList) {
        // Recherche l'ajuster
        if (vMatcher.isMatch(pNode)) {
          return vMatcher.getAnalyzer();
        }
      }
    }
    return null;
  }
  
  // Sequence d'ajustement :
  // 1 déplacer les insert au bon endroit s'il y en a dans une sequence contraine
  // 2 remplacer les remove par un replace si un insert est pésent dans une altérnative

  @Override
  public void adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
    if (fRootContainer != null) {
      fRootContainer.adjustDiffOnChildren(pParent, pDiff, pFrom, pTo, pContext);
    }
  }
  
  @Override
  public EContainerType getContainerType() {
    return EContainerType.bag;
  }

  @Override
  public void addAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pMatcher) {
    // Same slot rule as getAnalyzerFor. A type outside 0 to 8 fails with an index error.
    int vOffset = pChildOnly ? pNodeType + CHILDONLY_OFFSET : pNodeType;
    List<IAnalyzerMatcher> vList = fAnalyzers[vOffset];
    if (vList == null) {
      vList = new ArrayList<>();
      fAnalyzers[vOffset] = vList;
    }
    vList.add(pMatcher);
  }
  
  @Override
  public ISchemaContainer addContainer(EContainerType pType) {
    if (fRootContainer == null) {
      // The root is created lazily. Without any container, adjustDiffOnChildren leaves the
      // differences untouched.
      fRootContainer = new ContainerRoot(this);
    }
    return fRootContainer.addContainer(pType);
  }

  /**
   * Remplace un matcher ainsi que ses references dans tout l'arbre de contraintes du schéma.
   * 
   * @param pNodeType Le type de node {@link IDiffNode#getType()} concerné
   * @param pChildOnly Est ce que l'on veut remplacer sur les child de type pType ou sur pType
   * @param pOldMatcher le matcher à remplacer
   * @param pNewMatcher le remplaçant
   * 
   * @return true si le remplacement a été effectué
   */
  public boolean replaceAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pOldMatcher, IAnalyzerMatcher pNewMatcher) {
    int vOffset = pChildOnly ? pNodeType + CHILDONLY_OFFSET : pNodeType;
    List<IAnalyzerMatcher> vList = fAnalyzers[vOffset];
    if (vList == null) {
      return false;
    }
    for (int i = 0; i < vList.size(); i++) {
      if (vList.get(i) == pOldMatcher) {
        vList.set(i, pNewMatcher);
        if (fRootContainer != null) {
          // The tree is updated only when the matcher was found in the flat list. Only the first
          // identical entry in the list is replaced, while every reference in the tree is
          // replaced.
          fRootContainer.replaceAnalyzerMatcher(pOldMatcher, pNewMatcher);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Donne la liste des analyzer pour un type de noeud donné.
   * 
   * @param pNodeType Le type de node {@link IDiffNode#getType()} concerné
   * @param pChildOnly Est ce que l'on veut les analyzers des child de type pType ou ceux de pType
   */
  public List<IAnalyzerMatcher> getAnalyzers(short pNodeType, boolean pChildOnly) {
    int vOffset = pChildOnly ? pNodeType + CHILDONLY_OFFSET : pNodeType;
    return fAnalyzers[vOffset];
  }

  /**
   * An ordered list of matchers and nested containers. The position of an entry is the rank used
   * for ordering and for alternative grouping.
   */
  protected static abstract class ContainerBase extends ArrayList<Object> implements ISchemaContainer {

    protected DiffSchema fSchema;

    public ContainerBase(DiffSchema pSchema) {
      super(5);
      fSchema = pSchema;
    }

    @Override
    public ISchemaContainer addContainer(EContainerType pType) {
      ContainerBase vResult;
      switch (pType) {
      case sequence:
        vResult = new ContainerSeq(this.fSchema);
        break;
      case alternative:
        vResult = new ContainerAlt(this.fSchema);
        break;
      case bag:
        vResult = new ContainerBag(this.fSchema);
        break;
      default:
        throw new ScException("EContainerType unknwon : " + pType);
      }
      add(vResult);
      return vResult;
    }

    @Override
    public void addAnalyzerMatcher(short pNodeType, boolean pChildOnly, IAnalyzerMatcher pMatcher) {
      // Registering through a container also registers the matcher globally, so it is used for
      // analyzer lookup as well as for constraints.
      fSchema.addAnalyzerMatcher(pNodeType, pChildOnly, pMatcher);
      add(pMatcher);
    }

    public abstract int adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext);

    /**
     * Returns the index of the entry whose analyzer matches the node's analyzer. A nested
     * container counts as a single entry. Returns -1 when nothing matches.
     */
    protected int getOffset(IDiffNode pNode, IDiffContext.IDiffContextInternal pContext) {
      IDiffAnalyzer vAnalyzer = pNode.getAnalyzer(pContext);
      for (int i = 0; i < size(); i++) {
        Object vEntry = get(i);
        if (vEntry instanceof ContainerBase) {
          if (((ContainerBase) vEntry).getOffset(pNode, pContext) >= 0) {
            return i;
          }
        } else if (((IAnalyzerMatcher) vEntry).getAnalyzer() == vAnalyzer) {
          return i;
        }
      }
      return -1;
    }
    
    public void replaceAnalyzerMatcher(IAnalyzerMatcher pOldMatcher, IAnalyzerMatcher pNewMatcher) {
      for (int i = 0; i < size(); i++) {
        Object vEntry = get(i);
        if (vEntry instanceof ContainerBase) {
          ((ContainerBase) vEntry).replaceAnalyzerMatcher(pOldMatcher, pNewMatcher);
        } else if (vEntry == pOldMatcher) {
          set(i, pNewMatcher);
        }
      }
    }

  }

  protected static class ContainerRoot extends ContainerBase {
    public ContainerRoot(DiffSchema pSchema) {
      super(pSchema);
    }

    @Override
    public EContainerType getContainerType() {
      return null;
    }

    @Override
    public int adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
      int vDelta = 0;
      for (int i = 0; i < size(); i++) {
        // Each child container may insert or remove differences. The running count shifts the end
        // of the range for the next container.
        vDelta += ((ContainerBase) get(i)).adjustDiffOnChildren(pParent, pDiff, pFrom, pTo + vDelta, pContext);
      }
      return vDelta;
    }
  }

  protected static class ContainerBag extends ContainerBase {
    public ContainerBag(DiffSchema pSchema) {
      super(pSchema);
    }

    @Override
    public EContainerType getContainerType() {
      return EContainerType.bag;
    }

    @Override
    public int adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
      return 0;
    }

  }

  /**
   * Implémentation d'un signet pour les noeud ordonné
   */
  protected static class ContainerSeq extends ContainerBase {
    public ContainerSeq(DiffSchema pSchema) {
      super(pSchema);
    }

    @Override
    public EContainerType getContainerType() {
      return EContainerType.sequence;
    }

    @Override
    public int adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
      int vResult = 0;
      for (int i = pFrom; i < pTo + vResult; i++) {
        // Patcher les deplacement
        IDifference vDiff = pDiff.get(i);
        if (vDiff instanceof IDifference.IAddNode) {
          IDifference.IAddNode vAddDiff = (IDifference.IAddNode) vDiff;
          IDiffCNode vAdded = vAddDiff.getCNodeToAdd();
          // Est ce que que c'est notre ajout (type 1 : élément)
          if (vAdded != null && vAdded.getType() == 1) {
            int vOffsetAddNode = getOffset(vAdded, pContext);
            if (vOffsetAddNode >= 0) {
              int vInsertPoint = vAddDiff.getOffsetInsertion();
              IDiffBNode[] vBNodes = vAddDiff.getParentInsertBNode().getBChildren();
              IDiffBNode vBBefore = vInsertPoint > 0 ? vBNodes[vInsertPoint - 1] : null;
              // Moves the insertion point backward past base siblings that rank after the added
              // node, then forward past those that rank before it. Siblings with rank -1 count as
              // ranking before it.
              while (vBBefore != null && getOffset(vBBefore, pContext) > vOffsetAddNode) {
                vBBefore = --vInsertPoint > 0 ? vBNodes[vInsertPoint - 1] : null;
              }
              IDiffBNode vBAfter = vInsertPoint < vBNodes.length ? vBNodes[vInsertPoint] : null;
              while (vBAfter != null && getOffset(vBAfter, pContext) < vOffsetAddNode) {
                vInsertPoint++;
                vBAfter = vInsertPoint < vBNodes.length ? vBNodes[vInsertPoint] : null;
              }
              if (vInsertPoint != vAddDiff.getOffsetInsertion()) {
                // A difference that is both add and remove is a move. It is split into a plain add
                // at the corrected point plus a separate remove, placed before or after it to keep
                // the list ordered by position. Each split lengthens the list by one, and the
                // count is returned to the caller.
                if (vAddDiff instanceof IDifference.IRemoveNode) {
                  // Remplacer l'ajout
                  AddNode vNewAddDiff = new AddNode(vAdded).setInsertionPointInBase(vAddDiff.getParentInsertBNode(), vInsertPoint);
                  pDiff.set(i, vNewAddDiff);
                  // Créé le déplacement
                  RemoveNode vRemNode = new RemoveNode(((IDifference.IRemoveNode) vAddDiff).getBNodeToRemove());
                  if (vInsertPoint < vAddDiff.getOffsetInsertion()) {
                    pDiff.add(i, vRemNode);
                  } else {
                    pDiff.add(i + 1, vRemNode);
                  }
                  vResult++;
                } else {
                  vAddDiff.setInsertionPointInBase(vAddDiff.getParentInsertBNode(), vInsertPoint);
                }
              }
            }
          }
        }
      }
      return vResult;
    }

  }

  /**
   * Implemenation d'un signet pour les noeud de type alternatif
   */
  protected static class ContainerAlt extends ContainerBase {
    public ContainerAlt(DiffSchema pSchema) {
      super(pSchema);
    }

    @Override
    public EContainerType getContainerType() {
      return EContainerType.alternative;
    }

    @Override
    public int adjustDiffOnChildren(IDiffNode pParent, List<IDifference> pDiff, int pFrom, int pTo, IDiffContext.IDiffContextInternal pContext) {
      int vResult = 0;
      // The upper bound follows removals made inside the loop, because merged add entries are
      // deleted from the list.
      for (int i = pFrom; i < pTo + vResult; i++) {
        // Patcher les deplacement
        IDifference vDiff = pDiff.get(i);
        if (vDiff instanceof IDifference.IAddNode) {
          IDiffCNode vAdded = ((IDifference.IAddNode) vDiff).getCNodeToAdd();
          // Est ce que que c'est notre ajout
          if (vAdded != null) {
            int vOffsetAddNode = getOffset(vAdded, pContext);
            if (vOffsetAddNode >= 0) {
              for (int c = pFrom; c < pTo + vResult; c++) {
                IDifference vDiffRem = pDiff.get(c);
                if (vDiffRem instanceof IDifference.IRemoveNode) {
                  IDiffBNode vRemoved = ((IDifference.IRemoveNode) vDiffRem).getBNodeToRemove();
                  if (vRemoved != null) {
                    int vOffsetRemNode = getOffset(vRemoved, pContext);
                    // Only a remove and an add that belong to different branches of the
                    // alternative are merged into a replacement.
                    if (vOffsetRemNode >= 0 && vOffsetRemNode != vOffsetAddNode) {
                      // Si le remove appartien à la collection, remplacer par un replace quelque soit la position
                      ReplaceNode vReplace = new ReplaceNode(vRemoved, vAdded);
                      pDiff.set(c, vReplace);
                      // The replacement takes the remove's slot, and the add entry is dropped.
                      // When c equals i, the same entry was both the add and the remove, so it is
                      // only overwritten.
                      if (c != i) {
                        vResult--;
                        pDiff.remove(i);
                        i--;
                      }
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
      return vResult;
    }

  }

  public static interface IAnalyzerMatcher {
    /**
     * True si cet analyzer doit être utiliser pour un noeud donné.
     */
    boolean isMatch(IDiffNode pNode);

    /**
     * Donne l'analyzer utiliser lorsque {@link #isMatch(IDiffNode)} retourn true.
     */
    IDiffAnalyzer getAnalyzer();
  }

}
