package eu.velvevo.orient.manager.sharedtree;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;

import java.util.Map;

/**
 * Cette classe est la structure référençant un SharedTree (ne contient que son RID). Le SharedTree est une abstraction d'une collection ordonnée en mémoire (ArrayList, TreeMap, etc.). Le SharedTree est
 * matérialisé en pratique par un StructTree (stocke la collection ordonnée), et une structure de contrôle portée par un {@link ISharedTreeDbMgr}.
 * <p>
 * Lorsque l'on construit une collection, on doit spécifier quelle collection ordonnée on désire utiliser comme implémentation. Un objet collection (le fTree) ne sera créé réellement qu'au premier
 * appel à sa méthode {@link #getPojo()}. On peut aussi le créer par un appel à {@link #copyFrom(IValue, IValue.CopyObjective)}.
 *
 * @param <K>
 *          Le type de clé de la collection
 * @param <V>
 *          Le type de valeur de la collection
 */
public class ValueRefSharedTreeMap<K, V> extends ValueUpdatableAbstract<Map<K, V>> implements IValueSubRecord, ICheckValueAdapter {

  /**
   * Le rid du StructTree
   */
  protected ValueRID   fRid;

  /**
   * La collection, créée au premier accès par {@link #getPojo()}.
   */
  protected SharedTreeMap<K, V> fTree;

  /**
   * Only read by getPojo() when the collection is first created, so setting it after that first
   * access has no effect.
   */
  protected StructTree          fStructTree;

  public ValueRefSharedTreeMap(IValueOwnerAware pOwner) {
    super(pOwner);
    fRid = new ValueRID();
  }

  public ValueRefSharedTreeMap(ORID pPojo, IValueOwnerAware pOwner) {
    super(pOwner);
    fRid = pPojo != null ? new ValueRID(pPojo) : new ValueRID();
  }

  protected ValueRefSharedTreeMap(ValueRID pValue, IValueOwnerAware pOwner) {
    // Pas de setDirty à la construction : il sera fait si besoin lors du premier accès à la collection pojo
    super(pOwner, false);
    fRid = pValue;
  }

  /** {@inheritDoc} */
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // The check tool finds this value through this adapter. Other interfaces are resolved by the
    // parent class.
    if (pInterface == ICheckValueAdapter.class) {
      return (I) this;
    }
    return super.getAdapted(pInterface);
  }

  public ValueRefSharedTreeMap<K, V> setStructTree(StructTree pStructTree) {
    fStructTree = pStructTree;
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public StructRefSharedTreeMap getStruct() {
    return TypesTree.REF_SHAREDTREE;
  }

  /** {@inheritDoc} */
  @Override
  public SharedTreeMap<K, V> getPojo() {
    // Lazy creation: the manager may create a new tree, whose record identity is only known after
    // this call.
    if (fTree == null) {
      fTree = getSharedTreeDbMgr().getTreeMap(this, fStructTree); // En cas d'erreur, l'exception remonte au niveau de l'appelant.
      // sinon on vérifie le RID. S'il diffère, il faut aussi mettre le fDirty
      ORID vRid = fTree.getRecordTree().getIdentity();
      if (!fRid.equals(vRid)) {
        fRid.copyFrom(vRid);
        setDirty();
      }
    }
    return fTree;
  }

  /** {@inheritDoc} */
  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The dirty flag is cleared at every persist step, because the RID is written through
    // writeValue with the owner record.
    if (fDirty) {
      fDirty = false;
    }
    // il faut faire le cascade delete sinon on risque de perdre la liste.
    if (pRemovedValue) {
      if (fRid.isValid()) {
        getPojo().deleteTree(); // Ca supprime le StructTree.
        fRid.clusterPosition = -1; // invalide le RID sans appeler setDirty.
      }
      // Dropping the collection makes a later getPojo() ask the manager again instead of using a
      // deleted tree.
      fTree = null;
    }
  }

  @Override
  public void onSubrecordRidChanged(ISubRecordStruct<?> pSubRecord) {
    fRid.copyFrom(pSubRecord.getIdentity());
    setDirty();
  }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<Map<K, V>>> RET  copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // The source must be of this same class; any other value fails on this cast.
    ValueRefSharedTreeMap vFrom = (ValueRefSharedTreeMap) pFromValue;
    // On a move, the tree is not copied: this value takes over the RID, and the source loses its
    // RID and its loaded collection.
    if (pObjective == IValue.CopyObjective.forMove) {
      // Le plus simple est de reprendre l'objet lui-même [lazyload]
      fRid = (ValueRID) vFrom.fRid.copy(this, IValue.CopyObjective.forMove);
      // libère la collection de la source.
      vFrom.fRid.reset();
      vFrom.fTree = null;
    } else {
      // par défaut, il va copier le contenu.
      getPojo().putAll(vFrom.getPojo());
    }
    return (RET) this;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext) {
      // The RID is visited first; a stop request there ends the visit before the tree is loaded or
      // saved.
      if (fRid.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
      // On force la sauvegarde du potentiel arbre éventuellement modifié
      if (getPojo().isTreeDirty()) {
        getPojo().saveTree();
      }
      // The tree record is visited as a sub-record, and its result becomes the result of this
      // visit.
      vResult = ((IRecordStruct.IRecordStructInternal) getPojo().getRecordTree()).accept(pVisitor);
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Without a loaded collection or a forced unmarshall there is nothing to propagate, so the
    // tree is not loaded just for an event.
    if (fTree == null && !pForceUnmarshall) {
      return;
    }
    if (pDispatchInSubRecord) {
      // TODO - relancer son onEvent virtuel en cas de dirty
      if (getPojo().isTreeDirty()) {
        throw new ScException("Dispatch event on dirty ValueTree not implemented.");
      }
      ((IRecordStruct.IRecordStructInternal) getPojo().getRecordTree()).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  protected ISharedTreeDbMgr getSharedTreeDbMgr() {
    // The manager is looked up by name. If none is registered yet, one is added to the driver and
    // the lookup is repeated.
    ISharedTreeDbMgr vMgr = (ISharedTreeDbMgr) getDb().getManager("sharedTreeManager");
    if (vMgr == null) {
      getDriver().addManager(new SharedTreeStMgr(getDriver())); // Manager créé lazy.
      vMgr = (ISharedTreeDbMgr) getDb().getManager("sharedTreeManager");
    }
    return vMgr;
  }

  @Override
  public void onSubRecordDirty() {
    ((IRecordStruct.IRecordStructInternal) getOwnerRecord()).addSubRecordDirty(this);
  }

  @Override
  public boolean saveSubRecord() {
    if (fTree != null && fTree.isTreeDirty()) {
      // When the owner answers Boolean.FALSE, the save is refused, true is returned and the tree
      // stays dirty.
      if (fOwner.onOwnedValueEvent("saveSubRecord", this, null) == Boolean.FALSE) {
        return true;
      }
      fTree.saveTree();
    }
    return false;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Only the RID is serialized; the tree content lives in its own record.
    pWriter.startValue(getStruct(), 0);
    fRid.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public ValueRID getRefRid() {
    return fRid;
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    if (fRid.isValid()) { // déclare l'usage du subrecord par le record propriétaire
      pCheckProcess.addSubRecordUse(fRid, this.getOwnerRecord());
    }
  }

  /**
   * Unlike onSubrecordRidChanged, this updates the RID without marking the value dirty.
   */
  public void xUpdateRid(ORID pRid) {
    fRid.copyFrom(pRid);
  }

}
