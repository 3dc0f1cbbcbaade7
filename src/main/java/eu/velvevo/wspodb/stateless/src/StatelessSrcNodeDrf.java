package eu.velvevo.wspodb.stateless.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.drf.EDrfState;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Noeud d'un atelier brouillon (drf), posé sur le noeud de la source de référence (fRefNode, noeud de
 * l'atelier de référence, lui-même éventuellement drv). L'arborescence (noms, enfants, id public) est celle
 * de la référence ; la valeur propre au brouillon (ValueDrfSrcContent) est rattachée à la valeur modifiable
 * de la référence par le lien nommé fDrfAxis (le code de l'atelier brouillon). Tant que son statut est
 * NONE (61), le contenu et le statut sont ceux de la référence. Les écritures ne touchent que la valeur
 * du brouillon ; la référence n'est modifiée que pour y insérer (en fantôme) une source créée dans le
 * brouillon, afin de pouvoir la lier.
 */
public class StatelessSrcNodeDrf extends StatelessSrcNodeId {

  /** Le LinkName qui mène de la valeur de référence à la valeur du brouillon. */
  protected String fDrfAxis;

  /** Le noeud de la source de référence. */
  protected StatelessSrcNode fRefNode;

  /** La valeur du brouillon, null tant qu'elle n'est ni chargée ni créée. */
  protected ValueDrfSrcContent fDrfValue;

  /**
   * Noeud du brouillon pour une valeur de brouillon existante.
   */
  public static StatelessSrcNodeDrf getDrfFromValue(ValueDrfSrcContent pDrfSrcContentValue, OdbWspDefinition pWspDef, StatelessSrcNode pRefNode) {
    // The draft axis is read from the value itself. pWspDef may be null, as the overload below
    // passes.
    return new StatelessSrcNodeDrf(pRefNode, pWspDef, pDrfSrcContentValue, pDrfSrcContentValue.getDrfAxis());
  }

  public static StatelessSrcNodeDrf getDrfFromValue(ValueDrfSrcContent pDrfSrcContentValue, StatelessSrcNode pRefNode) {
    return getDrfFromValue(pDrfSrcContentValue, null, pRefNode);
  }

  /**
   * Noeud du brouillon d'axe pDrfAxis posé sur un noeud de référence ; la valeur du brouillon est cherchée
   * (ou créée) à la demande. Ne sauve rien.
   */
  public static StatelessSrcNodeDrf getDrfFromRef(String pDrfAxis, OdbWspDefinition pWspDef, StatelessSrcNode pRefNode) {
    // Only the node is built. The draft value stays null until getWritableValue looks it up or
    // creates it.
    return new StatelessSrcNodeDrf(pRefNode, pWspDef, null, pDrfAxis);
  }

  protected StatelessSrcNodeDrf(StatelessSrcNode pRefNode, OdbWspDefinition pWspDef, ValueDrfSrcContent pDrf, String pDrfAxis) {
    // Built on the reference's master value, so names, children and id come from the reference
    // tree.
    super(pRefNode.getMasterValue(), pWspDef);
    fRefNode = pRefNode;
    fDrfValue = pDrf;
    fDrfAxis = pDrfAxis;
  }

  /** @return le noeud de la source de référence. */
  public StatelessSrcNode getRefNode() {
    return fRefNode;
  }

  /**
   * Le noeud de référence suit l'arbre du brouillon : son parent est le noeud de référence du parent.
   */
  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) {
    // Only a draft parent is mirrored onto the reference node. Any other parent leaves the
    // reference's parent link unchanged.
    if (pParent instanceof StatelessSrcNodeDrf) fRefNode.setNodeLnkParent(((StatelessSrcNodeDrf) pParent).fRefNode);
    return super.setNodeLnkParent(pParent);
  }

  //////////// Valeurs

  protected byte getDrfStatus() {
    // Never creates the draft value. A missing value reads as DRFCONTENTST_NONE.
    ValueDrfSrcContent vDrf = getWritableValue(false);
    return vDrf != null ? vDrf.getDrfContentStatus().byteValue() : ValueDrfSrcContent.DRFCONTENTST_NONE;
  }

  /**
   * The draft value is found through the reference's REVLINKS_DRF_HASREF reverse links, under the
   * name fDrfAxis. With pForceToCreate the reference value is forced too, so a source new to the
   * draft gets a reference value to link to. Once found or created, the value is kept and the
   * links are not read again.
   */
  @Override
  public ValueDrfSrcContent getWritableValue(boolean pForceToCreate) {
    if (fDrfValue == null) {
      IValueSrcContent<?> vRef = fRefNode.getWritableValue(pForceToCreate);
      if (vRef != null) {
        ValueRevLinksNamed vRevLinks = vRef.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
        if (vRevLinks != null) {
          ILink vLink = vRevLinks.getFirstLinkByName(fDrfAxis);
          if (vLink != null) fDrfValue = (ValueDrfSrcContent) vLink.getLinker().getValue();
        }
        if (fDrfValue == null && pForceToCreate) {
          // Non sauvé ici : save() insère d'abord la référence (éventuellement fantôme), puis la valeur du brouillon.
          fDrfValue = new ValueDrfSrcContent((IRecordStruct) vRef.getMainRecord(), fDrfAxis, vRef.getDb().newRecord(null));
          fDrfValue.getMainRecord().setValue(fDrfValue);
        }
      }
    }
    return fDrfValue;
  }

  /**
   * Once its status is anything but NONE, the draft value is returned. Otherwise the reference
   * decides, so an untouched draft shows the reference's status.
   */
  @Override
  public IValueSrcContent<?> getDefaultContentStatus() {
    ValueDrfSrcContent vDrf = getWritableValue(false);
    if (vDrf != null && vDrf.getDrfContentStatus().byteValue() != ValueDrfSrcContent.DRFCONTENTST_NONE) return vDrf;
    return fRefNode.getDefaultContentStatus();
  }

  @Override
  public IValueSrcContent<?> getDefaultContentBody() {
    ValueDrfSrcContent vDrf = getWritableValue(false);
    if (vDrf != null && vDrf.getDrfContentStatus().byteValue() != ValueDrfSrcContent.DRFCONTENTST_NONE) return vDrf;
    return fRefNode.getDefaultContentBody();
  }

  @Override
  protected IValueLifeCycle getLifeCycleValue() {
    ValueDrfSrcContent vDrf = getWritableValue(false);
    // The draft's lifecycle extension wins whenever present, even while the draft status is NONE.
    // Otherwise the reference's is used.
    IValueLifeCycle vResult = vDrf != null ? vDrf.getExtension(WspOdbTypes.LIFECYCLE) : null;
    return vResult != null ? vResult : fRefNode.getLifeCycleValue();
  }

  @Override
  public boolean isCompositeValue() {
    return true;
  }

  @Override
  protected boolean isPhantomNode() {
    // Any status written in the draft makes the node real, even when the reference is phantom.
    return getDrfStatus() == ValueDrfSrcContent.DRFCONTENTST_NONE && fRefNode.isPhantomNode();
  }

  /**
   * Les rôles de la référence s'appliquent aussi dans le brouillon, puis ceux posés dans le brouillon.
   */
  @Override
  protected void overrideRoles(Set<String> pSetToUpdate, String[] pForUsers) {
    // Applied in the order parent, reference, draft, so each later specifier can override what the
    // earlier ones set.
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    if (vParent != null) vParent.overrideRoles(pSetToUpdate, pForUsers);
    IValueSrcContent<?> vRef = fRefNode.getWritableValue(false);
    if (vRef != null) {
      ValueRolesSpecifier vRoleSpecif = vRef.getExtension(WspOdbTypes.ROLES_SPECIFIER);
      if (vRoleSpecif != null) vRoleSpecif.overrideRoles(pSetToUpdate, pForUsers);
    }
    IValueSrcContent<?> vSrc = getWritableValue(false);
    if (vSrc != null) {
      ValueRolesSpecifier vRoleSpecif = vSrc.getExtension(WspOdbTypes.ROLES_SPECIFIER);
      if (vRoleSpecif != null) vRoleSpecif.overrideRoles(pSetToUpdate, pForUsers);
    }
  }

  //////////// Enfants : ceux de la référence, vus à travers le brouillon

  @Override
  protected StatelessSrcNodeDrf createChildNode(IValueSrcContent<?> pMaster) {
    // The reference child is attached to fRefNode before wrapping, so the reference side keeps its
    // own parent chain. A new pair of nodes is built on every call.
    StatelessSrcNode vRefChild = fRefNode.createChildNode(pMaster);
    vRefChild.setNodeLnkParent(fRefNode);
    return getDrfFromRef(fDrfAxis, fWspDef, vRefChild);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // Only the reference's children are iterated. The draft has no child list of its own.
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      StatelessSrcNodeDrf vChild = createChildNode(vIt.next());
      int vSt = vChild.getDefaultContentStatus().getContentStatus();
      // 0 : tous les enfants présents ; sinon ceux de ce statut (-1 : supprimés)
      if (pStatusChildren == 0 ? vSt != -1 : vSt == pStatusChildren) {
        pListToAppend.add(vChild.getContentName());
      }
    }
    return pListToAppend;
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      StatelessSrcNodeDrf vChild = createChildNode(vIt.next());
      if (vChild.getDefaultContentStatus().getContentStatus() != -1) {
        // Through the override of setNodeLnkParent, this also re-parents the child's reference
        // node onto fRefNode.
        pListToAppend.add(vChild.setNodeLnkParent(this));
      }
    }
    return pListToAppend;
  }

  @Override
  public long getTreeLastModif() {
    if (getContentStatus() == 1) return getLastModif();
    ScanLastModif vScan = new ScanLastModif();
    listChildrenNodesAll(vScan);
    return vScan.fLast;
  }

  /**
   * La corbeille du brouillon : les enfants supprimés dans le brouillon.
   */
  @Override
  public void getTrashedNodes(List<StatelessSrcNode> pListToAppend) throws Exception {
    Iterator<IValueSrcContent<?>> vIt = getMasterValue().getChildrenIterator();
    while (vIt.hasNext()) {
      StatelessSrcNodeDrf vChild = createChildNode(vIt.next());
      // Only children erased in the draft are trashed. A child deleted in the reference, with
      // draft status NONE, is not listed.
      if (vChild.getDrfStatus() == ValueDrfSrcContent.DRFCONTENTST_ERASED) {
        pListToAppend.add((StatelessSrcNode) vChild.setNodeLnkParent(this));
      }
    }
  }

  @Override
  public int getContentStatusInTrash() {
    if (getDrfStatus() != ValueDrfSrcContent.DRFCONTENTST_ERASED) return -1;
    // Statut de la référence, ou, pour une source créée dans le brouillon, d'après son contenu.
    int vRefSt = fRefNode.getDefaultContentStatus().getContentStatus();
    if (vRefSt != -1) return vRefSt;
    // This cannot be null here, because the ERASED status was read from this value. No blob gives
    // 2 (folder); an existing blob gives 1 (file).
    ValueBlob vBlob = getWritableValue(false).getContent();
    return (vBlob == null || !vBlob.isExist()) ? 2 : 1;
  }

  //////////// Mises à jour

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    // The value is created before the check so that setStatus and save have one. If the source
    // already exists (status not -1), false is returned and nothing is saved.
    ValueDrfSrcContent vDrfValue = getWritableValue(true);
    if (getContentStatus() != -1) return false;
    setStatus(1);
    vDrfValue.resetContent();
    save(true);
    return true;
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    getWritableValue(true);
    return super.createAsFolder(pOptions);
  }

  @Override
  protected void initAsFolder(final StatelessSrcNode pChildToExclude) {
    // setStatus(2) may first turn a deleted parent into a folder.
    setStatus(2);
    getWritableValue(true).resetContent();
    // On supprime les enfants visibles, sauf l'enfant exclu
    listChildrenNodes(new ListFilterBase<ISrcNode>() {
      @Override
      public boolean add(ISrcNode pEntry) {
        // Matched by source URI, so the child being created under this folder is kept.
        if (pChildToExclude == null || !pEntry.getSrcUri().equals(pChildToExclude.getSrcUri())) {
          try {
            pEntry.removeSrc();
          } catch (Exception e) {
            // removeSrc throws checked exceptions, which add cannot declare.
            throw TunneledException.wrap(e);
          }
        }
        return false;
      }
    });
  }

  @Override
  public boolean removeSrc() throws Exception {
    // Already deleted: false is returned and nothing is saved.
    if (getContentStatus() == -1) return false;
    setStatus(-1);
    save(true);
    return true;
  }

  @Override
  public ISrcNode restoreNode(Object... pOptions) throws Exception {
    ValueDrfSrcContent vDrf = getWritableValue(false);
    if (vDrf != null && vDrf.getDrfContentStatus().byteValue() == ValueDrfSrcContent.DRFCONTENTST_ERASED) {
      // Computed while the status is still ERASED. Afterwards getContentStatusInTrash would return
      // -1.
      int vStatus = getContentStatusInTrash();
      // Restoring into a deleted parent turns that parent into a folder. A parent with any status
      // other than -1 or 2 throws.
      ensureParentIsFolder();
      ValueBlob vBlob = vDrf.getContent();
      // With no own content and a reference that already has the restored status, going back to
      // NONE gives the same result without a draft copy.
      if ((vBlob == null || !vBlob.isExist()) && fRefNode.getDefaultContentStatus().getContentStatus() == vStatus) {
        // Rien de propre au brouillon : la référence réapparaît
        vDrf.setDrfContentStatus(ValueDrfSrcContent.DRFCONTENTST_NONE);
      } else {
        vDrf.setContentStatus(vStatus);
      }
      save(true);
    }
    return this;
  }

  /**
   * Pas de déplacement des valeurs de référence depuis un brouillon : copie puis suppression.
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
  }

  @Override
  public StatelessSrcNode moveToAir() {
    throw new ScException("moveToAir not available in a draft workspace for " + this);
  }

  /**
   * Un statut de contenu (fichier, dossier) demande un parent dossier : un parent absent devient dossier.
   */
  protected void ensureParentIsFolder() {
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    if (vParent != null) {
      // A deleted parent becomes a folder through initAsFolder(this), which removes its other
      // visible children but not this one.
      switch (vParent.getContentStatus()) {
        case -1:
          vParent.initAsFolder(this);
          break;
        case 2:
          break;
        default:
          throw LogMgr.newException("Ancestor node '%s' status in conflict : %s", vParent.getSrcUri(), vParent.getContentStatus());
      }
    }
  }

  /**
   * -1 : supprimé dans le brouillon (rien à faire si la source n'existe ni dans le brouillon ni dans la
   * référence) ; 1 : fichier du brouillon ; 2 : dossier du brouillon, ou retour à la référence si elle est
   * déjà un dossier.
   */
  @Override
  protected void setStatus(int pStatus) {
    // Runs before the value is touched, so a conflicting parent throws before any change.
    if (pStatus > 0) ensureParentIsFolder();
    // Forced even for -1, so deleting still creates an unsaved draft value.
    ValueDrfSrcContent vSrc = getWritableValue(true);
    byte vSt = vSrc.getDrfContentStatus().byteValue();
    int vRefSt = fRefNode.getDefaultContentStatus().getContentStatus();
    switch (pStatus) {
      case -1:
        // Nothing is written when the node is already ERASED, or when the draft is at NONE over a
        // reference at -1. Example: NONE over a reference file writes ERASED; NONE over a missing
        // reference writes nothing.
        if (vSt != ValueDrfSrcContent.DRFCONTENTST_ERASED && (vSt != ValueDrfSrcContent.DRFCONTENTST_NONE || vRefSt != -1)) {
          vSrc.setDrfContentStatus(ValueDrfSrcContent.DRFCONTENTST_ERASED);
        }
        break;
      case 1:
        if (vSt != ValueDrfSrcContent.DRFCONTENTST_FILE_OVERRIDEN) vSrc.setDrfContentStatus(ValueDrfSrcContent.DRFCONTENTST_FILE_OVERRIDEN);
        break;
      case 2: {
        // A reference that is already a folder needs no draft entry, so the status goes back to
        // NONE.
        byte vTarget = vRefSt == 2 ? ValueDrfSrcContent.DRFCONTENTST_NONE : ValueDrfSrcContent.DRFCONTENTST_FOLDER_ENFORCED;
        if (vSt != vTarget) vSrc.setDrfContentStatus(vTarget);
        break;
      }
      default:
        vSrc.setContentStatus(pStatus);
    }
  }

  @Override
  protected void onContentUpdated() {
    // Any content change makes the node a file of the draft.
    setStatus(1);
  }

  /**
   * Sauve le parent, puis la référence (qui doit exister pour être liée), puis la valeur du brouillon.
   */
  @Override
  protected void save(boolean pUpdateLastModifAndUser) {
    StatelessSrcNode vParent = (StatelessSrcNode) getNodeLnkParent();
    // A transaction is opened only when the draft record is dirty. Otherwise the parent and the
    // reference are saved without one.
    if (fDrfValue != null && fDrfValue.getMainRecord().isDirty()) {
      IDatabase vDb = fDrfValue.getDb();
      vDb.begin();
      try {
        if (vParent != null) vParent.save(true);
        // false keeps the reference's last modification date and user.
        fRefNode.save(false);
        onBeforeSave(fDrfValue, pUpdateLastModifAndUser);
        vDb.save(fDrfValue.getMainRecord());
      } catch (Throwable e) {
        // The rollback also undoes the parent and reference saves made inside the transaction. The
        // error is rethrown wrapped.
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // The retained-object cache is cleared only after a successful commit.
      vDb.getRetainedObjects().clear();
    } else {
      if (vParent != null) vParent.save(true);
      fRefNode.save(false);
    }
  }

  @Override
  protected IValueSrcContent createNullValue() {
    throw new ScException("This method should never be called in StatelessSrcNodeDrf");
  }

  //////////// Brouillon

  @Override
  public void fillField(IDatasCollector pFieldsToCollect, String pDataKey) throws Exception {
    // Keys are compared by identity, so callers must pass the SrcFeatureDrf constants themselves.
    if (pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE) {
      pFieldsToCollect.setData(pDataKey, getDrfState(false));
    } else if (pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE_FORCED) {
      pFieldsToCollect.setData(pDataKey, getDrfState(true));
    } else {
      super.fillField(pFieldsToCollect, pDataKey);
    }
  }

  /**
   * État du noeud par rapport à la référence, d'après le statut du brouillon et l'existence de la source
   * dans la référence (le calcul est local au noeud : pForceToCompute ne change rien).
   */
  public EDrfState getDrfState(boolean pForceToCompute) {
    byte vSt = getDrfStatus();
    if (vSt == ValueDrfSrcContent.DRFCONTENTST_NONE) return EDrfState.notOverriden;
    // Reads the reference node's own status. -1 means the source does not exist in the reference.
    int vRefSt = fRefNode.getContentStatus();
    switch (vSt) {
      case ValueDrfSrcContent.DRFCONTENTST_FILE_OVERRIDEN:
        // A file over a missing reference counts as a creation.
        return vRefSt == -1 ? EDrfState.created : EDrfState.overriden;
      case ValueDrfSrcContent.DRFCONTENTST_FOLDER_ENFORCED:
        if (vRefSt == -1) return EDrfState.created;
        // A folder over a reference folder changes nothing visible.
        return vRefSt == 2 ? EDrfState.notOverriden : EDrfState.overriden;
      case ValueDrfSrcContent.DRFCONTENTST_ERASED:
        // Erasing something the reference lacks counts as no change.
        return vRefSt == -1 ? EDrfState.notOverriden : EDrfState.erased;
      default:
        throw new ScException("DrfContentStatus unknown : " + vSt);
    }
  }

  /**
   * Le noeud reprend la référence. Le contenu du brouillon n'est pas vidé ici : l'appelant le pousse dans
   * l'historique.
   */
  public boolean revertDraft(Object... pOptions) {
    ValueDrfSrcContent vDrf = getWritableValue(false);
    // Nothing to revert: false is returned and nothing is saved.
    if (vDrf == null || vDrf.getDrfContentStatus().byteValue() == ValueDrfSrcContent.DRFCONTENTST_NONE) return false;
    vDrf.setDrfContentStatus(ValueDrfSrcContent.DRFCONTENTST_NONE);
    save(true);
    return true;
  }
}
