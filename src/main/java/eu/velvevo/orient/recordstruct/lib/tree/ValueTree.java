/*
 * Persists a sorted map as a reference to its root node record plus an integer size, and builds
 * the in-memory SortedMap lazily according to the configured concurrency policy. As the tree's
 * provider, it loads the root, creates a new root rake or slot in its own sub-record, and tracks
 * the size. Nodes changed or removed by the tree are queued through addNodeDirty and
 * addNodeToDelete. The first queued node registers this value with the owner record, and
 * saveSubRecord later applies every deletion and then every save. onPersist drops the root record
 * and the queues when the value itself is removed.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.sharedtree.ISharedTreeStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tree.impl.RSTree;
import eu.velvevo.orient.tree.impl.RSTreeRWLock;
import eu.velvevo.orient.tree.provider.ITreeNodeProvider;
import eu.velvevo.orient.tree.provider.ITreeProvider;
import eu.velvevo.orient.tree.provider.ITreeRakeProvider;
import eu.velvevo.orient.tree.provider.ITreeSlotProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.SortedMap;

public class ValueTree<K, V> extends ValueUpdatableAbstract<SortedMap<K, V>> implements ITreeProvider<K, V>, IValueSubRecord, ICheckValueAdapter {
  /**
   * The RID's full serialized length plus 4 bytes for the int size, matching the order used in
   * writeValue.
   */
  public static final int FIXED_SER_LENGTH = TypesBase.RID.getFullSerializedLength() + 4;

  protected StructTree fStruct;
  protected SortedMap<K, V> fPojo;

  protected ValueRID fRootEntry;
  /**
   * The reading constructor forces -1 when the config does not store the size; setSizeByDelta then
   * leaves it at -1.
   */
  protected int fSize; // Si == -1 => Size non stockée.
  protected boolean fConcurrReadAccesAware;
  /**
   * Node records changed since the last save. A non-null list means this value is already
   * registered as a dirty sub-record of the owner record.
   */
  protected ArrayList<IRecordStruct<?>> fNodesToSave;
  /**
   * Node records to delete at the next saveSubRecord, before any saves.
   */
  protected ArrayList<IRecordStruct<?>> fNodesToDelete;

  /**
   * The root RID starts invalid, so loadRoot returns null until a root is created.
   */
  public ValueTree(StructTree pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fRootEntry = new ValueRID();
    fSize = 0;
  }

  /**
   * Reads the RID and then the integer, the same order that writeValue uses.
   */
  public ValueTree(StructTree pStruct, StructReader pReader, IValueOwnerAware pOwner) {
    super(pOwner, false);
    fStruct = pStruct;
    fRootEntry = (ValueRID) pReader.getAsValue();
    fSize = pReader.getAsInteger();
    if (!getTreeStorageConfig().isSizeStored())
      fSize = -1;
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the check adapter is answered here, which lets CheckDb reach checkValue; other
    // interfaces go to the superclass.
    if (pInterface == ICheckValueAdapter.class) return (I) this;
    else
      return super.getAdapted(pInterface);
  }
  
  // =========================================
  // ====== Génération de la Map tree ======
  // =========================================

  @SuppressWarnings("unchecked")
  protected void createMap() {
    // Shared fetches one tree per owner record identity from the sharedTreeManager. ThreadSafe and
    // None build a fresh tree with the configured comparator and balancing layout.
    switch (getTreeStorageConfig().getConcurrencyPolicy()) {
      case Shared:
        ISharedTreeStMgr vSharedMgr = (ISharedTreeStMgr) getDb().getManager("sharedTreeManager").getStorageManager();
        fPojo = (RSTreeRWLock<K, V>) vSharedMgr.getRSTree(getOwnerRecord().getIdentity(), getTreeStorageConfig());
        ((RSTreeRWLock<K, V>) fPojo).setProvider(this);
        break;
      case ThreadSafe:
        fPojo = new RSTreeRWLock<>(this, (Comparator<K>) getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout(),
            20000);
        break;
      case None:
        fPojo = new RSTree<>(this, (Comparator<K>) getTreeStorageConfig().getKeyComparator(), getTreeStorageConfig().getBalancingLayout());
    }
  }

  @Override
  public StructTree getStruct() {
    return fStruct;
  }

  @Override
  public SortedMap<K, V> getPojo() {
    // Built on first access, which needs the database and, for Shared, the owner record's
    // identity.
    if (fPojo == null)
      createMap();
    return fPojo;
  }

  // =========================================
  // ===== ITreeProvider =====================
  // =========================================

  @Override
  public void setConcurrReadAccess(boolean pMultithreadContext) {
    fConcurrReadAccesAware = pMultithreadContext;
  }

  @Override
  public int getSize() {
    return fSize;
  }

  @Override
  public void setSizeByDelta(int pDelta) {
    // -1 means the size is not tracked, so deltas are ignored. For example, a size of 5 with a
    // delta of +1 becomes 6.
    if (fSize == -1)
      return;
    fSize += pDelta;
    // The value is only marked dirty when the size is persisted; otherwise writeValue emits -1 and
    // the serialized bytes do not change.
    if (getTreeStorageConfig().isSizeStored())
      setDirty();
  }

  @Override
  public void setSize(int pComputedSize) {
    fSize = pComputedSize;
    if (getTreeStorageConfig().isSizeStored())
      setDirty();
  }

  // =========================================
  // === Gestion de l'arbre ==================
  // =========================================

  @SuppressWarnings("unchecked")
  @Override
  public ITreeNodeProvider<K, V> loadRoot() {
    // An invalid root RID means an empty tree.
    if (!fRootEntry.isValid())
      return null;
    ValueTreeNode<?, K, V> vResult = (ValueTreeNode<?, K, V>) getDb().loadValue(fRootEntry);
    // Binds the loaded node to this provider before the tree uses it.
    vResult.initNode(this);
    return vResult;
  }

  @Override
  public void setRoot(ITreeNodeProvider<K, V> pNewRoot) {
    // The new root's owner record identity becomes the stored root reference.
    fRootEntry.copyFrom(((IValueOwnerAware) pNewRoot).getOwnerRecord().getIdentity());
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public ITreeRakeProvider<K, V> createRakeAsRoot(ITreeNodeProvider<K, V> pFirstChild) {
    IDatabase vDb = getDb();
    // A new sub-record in the rakes cluster holds the new root rake.
    IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) vDb.newSubRecord(getTreeStorageConfig().getClusterRakes());
    @SuppressWarnings("rawtypes")
    ValueTreeRake<K, V> vNewRake = new ValueTreeRake<>(this, (IRecordStruct) vRec);
    vNewRake.initNode(this);
    vRec.setValue(vNewRake);
    // The RID is enforced before it is copied into fRootEntry, so the root reference names this
    // new record.
    vDb.enforceRid(vRec);
    fRootEntry.copyFrom(vRec.getIdentity());
    // The former root becomes child 0, keyed by its first key; this is how the tree grows one
    // level.
    vNewRake.addChild(0, pFirstChild.getKey(0), pFirstChild);
    setDirty();
    return vNewRake;
  }

  @SuppressWarnings("unchecked")
  @Override
  public ITreeSlotProvider<K, V> createSlotAsRoot() {
    IDatabase vDb = getDb();
    // A new sub-record in the slots cluster holds the first slot of an empty tree.
    IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) vDb.newSubRecord(getTreeStorageConfig().getClusterSlots());
    @SuppressWarnings("rawtypes")
    ValueTreeSlotKV<K, V> vNewSlot = new ValueTreeSlotKV<>(this, (IRecordStruct) vRec);
    vNewSlot.initNode(this);
    vRec.setValue(vNewSlot);
    vDb.enforceRid(vRec);
    fRootEntry.copyFrom(vRec.getIdentity());
    setDirty();
    return vNewSlot;
  }

  @Override
  public boolean isTreeDirty() {
    // The tree is dirty when its own fields changed or when node saves or deletions are pending.
    return fNodesToSave != null || isDirty() || fNodesToDelete != null;
  }

  @Override
  public int getDefaultRakeCapacity() {
    return getTreeStorageConfig().getRakeCapacity();
  }

  @Override
  public int getDefaultSlotCapacity() {
    return getTreeStorageConfig().getSlotCapacity();
  }

  @SuppressWarnings("unchecked")
  @Override
  public ITreeProvider<K, V> reloadTreeProvider() {
    // The reload is allowed only when the owner is the record itself. It returns the value held by
    // the reloaded record, which may not be this instance.
    if (getOwner() == getOwnerRecord()) {// Uniquement si on est à la root position.
      IRecordStruct<IValue<?>> vRec = getOwnerRecord();
      vRec.reload();
      return (ValueTree<K, V>) vRec.getValue();
    } else
      throw new ScException("reloadTreeProvider with ValueTree not in root position is not allowed.");
  }

  @Override
  public boolean saveSubRecord() {
    // Deletions run before saves. addNodeToDelete has already removed any pending save for a
    // deleted node, so no deleted node is saved.
    if (fNodesToDelete != null) {
      for (IRecordStruct<?> vRec : fNodesToDelete)
        vRec.delete();
      fNodesToDelete = null;
    }
    if (fNodesToSave != null) {
      for (IRecordStruct<?> vRec : fNodesToSave)
        vRec.save();
      fNodesToSave = null;
    }
    return false;// On a pas ajouté de node entre temps
  }

  @Override
  public void onSubRecordDirty() {
    // Dans notre cas on ne peux pas remonter ainsi, on ne pourrait pas savoir quel node remonter lors de la phase de sauvegarde du slot. il faut absolument
    // que ValueTreeSlotKV mette à jour le tree avant chque sauvegarde
  }

  @Override
  public void onSubrecordRidChanged(ISubRecordStruct<?> pSubRecord) {
    // Dans notre cas on ne peux pas remonter ainsi, on ne pourrait pas savoir quel node remonter lors de la phase de sauvegarde du slot. il faut absolument
    // que ValueTreeSlotKV mette à jour le tree avant chque sauvegarde
  }

  public ITreeStorageConfig getTreeStorageConfig() {
    return fStruct.getTreeConfig();
  }

  public void addNodeDirty(IRecordStruct<?> pNode) {
    IRecordStruct.IRecordStructInternal vTreeRecord = (IRecordStruct.IRecordStructInternal) getOwnerRecord();
    // The tree's own record is saved by the normal record path, so it is not queued.
    if (vTreeRecord == pNode)
      return; // On est en train de sauvegarder la root
    // Only the first queued node registers this value with the owner record; later calls just
    // append.
    if (fNodesToSave == null) {
      fNodesToSave = new ArrayList<>();
      vTreeRecord.addSubRecordDirty(this);
    }
    // Each node may be queued at most once per save cycle.
    assert !fNodesToSave.contains(pNode);
    fNodesToSave.add(pNode);
  }

  public void addNodeToDelete(IRecordStruct<?> pNode) {
    // Drops any pending save of the node, so it is not written after it has been deleted.
    if (fNodesToSave != null) {
      for (int i = 0; i < fNodesToSave.size(); i++) {
        if (fNodesToSave.get(i) == pNode) {
          fNodesToSave.remove(i);
          break;
        }
      }
    }
    if (fNodesToDelete == null) {
      fNodesToDelete = new ArrayList<>();
      // An empty save list is created only to mark the registration with the owner record, so
      // saveSubRecord will run and isTreeDirty reports true.
      if (fNodesToSave == null) {
        fNodesToSave = new ArrayList<>();
        ((IRecordStruct.IRecordStructInternal) getOwnerRecord()).addSubRecordDirty(this);
      }
    }
    fNodesToDelete.add(pNode);
  }

  // =========================================
  // ====== IValue ===========================
  // =========================================

  @SuppressWarnings("unchecked")
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Nothing happens unless the value was removed or its own fields are dirty.
    if (!pRemovedValue && !fDirty)
      return;
    if (fDirty)
      fDirty = false;
    // On removal, the root record is loaded and deleted, the queued deletions are applied, the
    // root position is reset to -1, and the map and queues are dropped so that they are rebuilt on
    // next use.
    if (pRemovedValue) {
      if (fRootEntry.isValid()) {
        IRecordStruct<IValue<?>> vRec = (IRecordStruct<IValue<?>>) getDb().load(fRootEntry);
        vRec.delete();
        fRootEntry.clusterPosition = -1;
      }
      if (fNodesToDelete != null) {
        for (IRecordStruct<?> vRec : fNodesToDelete)
          vRec.delete();
      }
      fPojo = null;
      fNodesToSave = null;
      fNodesToDelete = null;
    }

  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <RET extends IValue<SortedMap<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Other objectives copy the root RID, as a value owned by this tree, and the size.
    if (pObjective == IValue.CopyObjective.forDuplicate)
      throw new ScException("Copy ValueTree not implemented.");
    ValueTree vFrom = (ValueTree) pFromValue;
    fRootEntry = (ValueRID) vFrom.fRootEntry.copy(this, pObjective);
    fSize = vFrom.fSize;
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      // The root RID value is visited first, and stopVisiting from it ends the walk.
      if ((fRootEntry != null) && (fRootEntry.accept(pVisitor) == IValueVisitor.Result.stopVisiting)) {
        return IValueVisitor.Result.stopVisiting;
      }

      // The node tree is visited only when a valid root exists; the result of that visit is
      // returned directly.
      if ((fRootEntry != null) && fRootEntry.isValid()) {
        ValueTreeNode<?, K, V> vNode = (ValueTreeNode<?, K, V>) getDb().loadValue(fRootEntry);
        vNode.initNode(this);
        return vNode.accept(pVisitor);
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), FIXED_SER_LENGTH);
    pWriter.addAsValueOrNull(fRootEntry);
    // Writes -1 when the size is not stored, so the read side gets the same marker.
    pWriter.addAsInteger(getTreeStorageConfig().isSizeStored() ? fSize : -1);
    pWriter.endValue(getStruct());
  }

  @Override
  public ValueRID getRefRid() {
    return fRootEntry;
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // Records that the owner record uses the root sub-record before the tree's own structure is
    // checked.
    if (fRootEntry.isValid())
      pCheckProcess.addSubRecordUse(fRootEntry, getOwnerRecord());
    checkTreeIntegrity(pResults);
  }

  @SuppressWarnings("unchecked")
  public void checkTreeIntegrity(StringBuilder pResults) {
    if (!fRootEntry.isValid())
      return;
    ValueTreeNode<?, K, V> vRoot = (ValueTreeNode<?, K, V>) getDb().loadValue(fRootEntry);
    // A root that cannot be loaded is reported in the results instead of being thrown.
    if (vRoot == null) {
      pResults.append("Root tree not found : " + fRootEntry + "\n");
      return;
    }
    vRoot.initNode(this);
    // The root is checked with no lower or upper key bound.
    vRoot.checkTreeIntegrity(null, null, pResults);
  }

  public void xUpdateRid(ORID pRid) {
    // Overwrites the root reference without marking the value dirty.
    fRootEntry.copyFrom(pRid);
  }

}
