package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.util.List;

/**
 * Copie et déplacement de noeuds, éventuellement entre sources différentes.
 * <p>
 * Quand la cible existe déjà, un {@link IIfTargetExistBehavior} décide : remplacer la cible, fusionner les enfants
 * (dossiers), changer de cible, passer ou échouer.
 * </p>
 */
public class SrcFeatureCopyMove {

  /** Décision quand la cible existe. */
  public static enum IfTargetExist {
    /** La cible est remplacée. */
    replace,
    /** Les enfants de la source sont fusionnés dans la cible (dossiers). */
    mergeChildren,
    /** L'opération est redirigée vers une autre cible (voir {@link IIfTargetExistBehavior#getNewTarget}). */
    changeTarget,
    /** L'opération est abandonnée pour ce noeud. */
    skip
  }

  /** Comportement quand la cible d'une copie ou d'un déplacement existe. */
  public static interface IIfTargetExistBehavior {

    /**
     * @param pTargetStatus status de la cible (1 fichier, 2 dossier).
     * @throws Exception pour faire échouer l'opération.
     */
    public IfTargetExist onTargetExist(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception;

    /** Nouvelle cible quand {@link #onTargetExist} a répondu {@link IfTargetExist#changeTarget}. */
    public ISrcNode getNewTarget(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception;
  }

  /** Comportement fixe ; {@link #getNewTarget} n'est pas supporté. */
  public static class IfTargetExistBehavior implements IIfTargetExistBehavior {
    /**
     * Used only when both target and source are folders (status 2). fFile covers every other
     * pairing, including file onto folder.
     */
    protected final IfTargetExist fFolder;
    protected final IfTargetExist fFile;
    protected final String fFailMessage;

    /**
     * @param pFolder décision quand source et cible sont des dossiers.
     * @param pFile décision dans les autres cas.
     * @param pFailMessage si non null, l'opération échoue avec ce message plutôt que de décider.
     */
    public IfTargetExistBehavior(IfTargetExist pFolder, IfTargetExist pFile, String pFailMessage) {
      fFolder = pFolder;
      fFile = pFile;
      fFailMessage = pFailMessage;
    }

    @Override
    public IfTargetExist onTargetExist(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception {
      // A fail message takes precedence, so fFolder and fFile are never read. This is why the fail
      // constants pass null for both.
      if (fFailMessage != null) throw new ScException(fFailMessage + ": " + pTarget.getSrcUri());
      // Example: ITEB_MERGE gives mergeChildren for folder onto folder, but replace for a file
      // over a folder or a folder over a file.
      return (pTargetStatus == 2 && pFrom.getContentStatus() == 2) ? fFolder : fFile;
    }

    @Override
    public ISrcNode getNewTarget(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception {
      // A fixed behavior built with changeTarget therefore always fails once the target exists.
      throw new ScException("No new target for " + pTarget.getSrcUri());
    }
  }

  /** Fusionne les dossiers, remplace les fichiers. */
  public static final IIfTargetExistBehavior ITEB_MERGE = new IfTargetExistBehavior(IfTargetExist.mergeChildren, IfTargetExist.replace, null);

  /** Remplace la cible. */
  public static final IIfTargetExistBehavior ITEB_REPLACE = new IfTargetExistBehavior(IfTargetExist.replace, IfTargetExist.replace, null);

  /** Échec si la cible existe (copie). */
  public static final IIfTargetExistBehavior ITEB_FAIL_COPY = new IfTargetExistBehavior(null, null, "Copy failed, target exists");

  /** Échec si la cible existe (déplacement). */
  public static final IIfTargetExistBehavior ITEB_FAIL_MOVE = new IfTargetExistBehavior(null, null, "Move failed, target exists");

  /** Le déplacement est abandonné si la cible existe. */
  public static final IIfTargetExistBehavior ITEB_CANCEL_MOVE = new IfTargetExistBehavior(IfTargetExist.skip, IfTargetExist.skip, null);

  /**
   * Aspect d'un noeud fichier qui peut devenir un dossier contenant son ancien contenu sous le nom donné.
   */
  public static interface ITransformFileToFolderAspect {
    public static final ISrcAspectDef<ITransformFileToFolderAspect> TYPE = new SrcAspectDef<ITransformFileToFolderAspect>(ITransformFileToFolderAspect.class, SrcAspectDef.FLAG_WRITE_CONTENT);

    public void transformFileToFolder(String pFileNameInFolder) throws Exception;
  }

  /** Copie pFrom vers pTo (via l'{@link ICopyMoveAspect} de la cible s'il existe). */
  public static void copy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // The destination decides how content arrives, so it can use its own path instead of the byte
    // copy.
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if (vAspect != null) vAspect.copyFrom(pFrom, pIfTargetExist, pOptions);
    else defaultCopy(pFrom, pTo, pIfTargetExist, pOptions);
  }

  /** Déplace pFrom vers pTo (via l'{@link ICopyMoveAspect} de la cible s'il existe). */
  public static void move(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ICopyMoveAspect vAspect = pTo.getAspect(ICopyMoveAspect.TYPE);
    if (vAspect != null) vAspect.moveFrom(pFrom, pIfTargetExist, pOptions);
    else defaultMove(pFrom, pTo, pIfTargetExist, pOptions);
  }

  /**
   * Copie générique : un fichier est recopié octet par octet, un dossier est créé puis ses enfants copiés
   * (récursivement, via {@link #copy}).
   */
  public static void defaultCopy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Status 0 or below means the source does not exist; 1 is a file, 2 a folder.
    int vFromStatus = pFrom.getContentStatus();
    if (vFromStatus <= 0) throw new ScException("Source not found: " + pFrom.getSrcUri());
    int vTargetStatus = pTo.getContentStatus();
    if (vTargetStatus > 0) {
      // The behavior is consulted only when the target already exists.
      IfTargetExist vBehavior = pIfTargetExist.onTargetExist(pFrom, pTo, vTargetStatus);
      switch (vBehavior) {
      case skip:
        return;
      case changeTarget:
        // Goes back through copy, so the new target's own aspect is used and its existence is
        // checked again.
        copy(pFrom, pIfTargetExist.getNewTarget(pFrom, pTo, vTargetStatus), pIfTargetExist, pOptions);
        return;
      case replace:
        pTo.removeSrc();
        break;
      case mergeChildren:
        // Merging only applies folder onto folder. Any other pairing removes the target, as
        // replace does.
        if (vTargetStatus != 2 || vFromStatus != 2) pTo.removeSrc();
        break;
      }
    }
    if (vFromStatus == 1) {
      try (InputStream vIn = pFrom.newInputStream(false)) {
        SrcFeatureStreams.writeFrom(pTo, vIn);
      }
    } else {
      // Status is read again because the target may have been removed above. A folder kept by
      // mergeChildren is reused, not recreated.
      if (pTo.getContentStatus() != 2) pTo.createAsFolder(pOptions);
      // A null list is treated as a folder with no children.
      List<ISrcNode> vChildren = pFrom.listChildrenNodes(null);
      if (vChildren != null) {
        for (ISrcNode vChild : vChildren) {
          // Each child goes through copy, so a child that already exists in the target is judged
          // by the same behavior.
          copy(vChild, pTo.findNodeChild(vChild.getSrcName()), pIfTargetExist, pOptions);
        }
      }
    }
  }

  /** Déplacement générique : copie puis suppression de la source. */
  public static void defaultMove(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    if (pTo.getContentStatus() > 0) {
      IfTargetExist vBehavior = pIfTargetExist.onTargetExist(pFrom, pTo, pTo.getContentStatus());
      if (vBehavior == IfTargetExist.skip) return;
      if (vBehavior == IfTargetExist.changeTarget) {
        // Goes back through move, so the new target's aspect and existence are checked again.
        move(pFrom, pIfTargetExist.getNewTarget(pFrom, pTo, pTo.getContentStatus()), pIfTargetExist, pOptions);
        return;
      }
      // mergeChildren with a file on either side removes nothing here. It falls through to
      // defaultCopy, where ITEB_MERGE then replaces the target.
      if (vBehavior == IfTargetExist.replace) pTo.removeSrc();
      else if (vBehavior == IfTargetExist.mergeChildren && pTo.getContentStatus() == 2 && pFrom.getContentStatus() == 2) {
        // Folder onto folder: each child is moved, so every child gets its own skip, replace or
        // merge decision.
        List<ISrcNode> vChildren = pFrom.listChildrenNodes(null);
        if (vChildren != null) {
          for (ISrcNode vChild : vChildren) {
            move(vChild, pTo.findNodeChild(vChild.getSrcName()), pIfTargetExist, pOptions);
          }
        }
        // The source folder is removed only if nothing is left in it. Children that were skipped
        // keep it alive.
        List<ISrcNode> vLeft = pFrom.listChildrenNodes(null);
        if (vLeft == null || vLeft.isEmpty()) pFrom.removeSrc();
        // Returns before the copy below, because the children have already been moved.
        return;
      }
    }
    // Uses ITEB_MERGE, not the caller's behavior. A target left after mergeChildren is replaced,
    // and nested children are copied without asking the caller again.
    defaultCopy(pFrom, pTo, ITEB_MERGE, pOptions);
    // The source is removed only after the copy returns. If the copy throws, the source is left in
    // place.
    pFrom.removeSrc();
  }
}
