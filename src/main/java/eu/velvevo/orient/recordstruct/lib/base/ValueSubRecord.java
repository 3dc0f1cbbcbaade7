package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueSubRecord;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;

/**
 * Value holding a reference to a sub-record: only the rid is kept until getPojo is called, after
 * which the loaded or newly created sub-record is cached in fSubRecord.
 */
public class ValueSubRecord extends ValueUpdatableAbstract<IRecordStruct<IValue<?>>> implements IValueSubRecord, ICheckValueAdapter {

  /**
   * Le rid du sous record existant.
   */
  protected ValueRID fRid;

  /**
   * Le sous record créé à la demande (par un get). Il est non null ssi un get a été réalisé.
   */
  protected ISubRecordStruct<IValue<?>> fSubRecord;

  /**
   * Constructeur d'un nouvel sous-record.
   *
   * @param pOwner
   */
  public ValueSubRecord(IValueOwnerAware pOwner) {
    super(pOwner);
    // An empty rid means getPojo will create a new sub-record instead of loading one.
    fRid = new ValueRID();
  }

  /**
   * Constructeur d'un sous-record avec un rid (peut être null).
   *
   * @param pPojo
   * @param pOwner
   */
  public ValueSubRecord(ORID pPojo, IValueOwnerAware pOwner) {
    super(pOwner);
    fRid = pPojo != null ? new ValueRID(pPojo) : new ValueRID();
    // Le sous record n'est pas créé tant que l'on appelle pas getPojo
  }



  /**
   * Constructeur avec l'owner spécifié.
   *
   * @param pValue
   * @param pOwner
   */
  protected ValueSubRecord(ValueRID pValue, IValueOwnerAware pOwner) {
    // The given rid is kept as is, not copied, so it stays shared with the caller.
    super(pOwner, false);
    fRid = pValue;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Exposes this value to the database check process, which calls checkValue.
    return pInterface == ICheckValueAdapter.class ? (I) this : super.getAdapted(pInterface);
  }

  /**
   * Type de la structure de cette value.
   *
   * @return
   */
  @Override
  public StructSubRecord getStruct() {
    return TypesBase.SUBRECORD;
  }

  /**
   * Retourne le record à proprement parlé. Charge le record depuis la base (poussé) si nécessaire
   */
  @Override
  public IRecordStruct<IValue<?>> getPojo() {
    // Once set, the cached sub-record is returned even if fRid has changed since.
    if (fSubRecord != null)
      return fSubRecord;
    if (fRid.isValid()) {
      // The loaded record is cast to ISubRecordStruct; a rid pointing to another kind of record
      // fails here with a ClassCastException.
      fSubRecord = (ISubRecordStruct<IValue<?>>) getDb().load(fRid.getPojo());
      // The owner is set on both paths so rid changes and dirty notifications come back to this
      // value.
      fSubRecord.setValueOwner(this);
    } else {
      fSubRecord = getDb().newSubRecord();
      fSubRecord.setValueOwner(this);
    }
    return fSubRecord;
  }

  public boolean isSubRecordDirty() {
    return fSubRecord != null && fSubRecord.isDirty();
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The dirty flag is cleared on every persist step, whether or not the value was removed.
    if (fDirty) {
      fDirty = false;
    }

    // On supprime le record associé si cette value est supprimée
    if (pRemovedValue) {
      // Deleting goes through getPojo, so a sub-record not yet loaded is loaded first just to be
      // deleted.
      if (fRid.isValid()) {
        getDb().delete(getPojo());
        // Resetting the position marks the rid as no longer pointing to the deleted record.
        fRid.clusterPosition = -1;
      }
      fSubRecord = null;
    }
  }

  @Override
  public void onSubrecordRidChanged(ISubRecordStruct<?> pRecord) {
    // Notifications from a record other than the cached one are ignored.
    if (pRecord == fSubRecord) {
      fRid.copyFrom(pRecord.getIdentity());
      setDirty();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<IRecordStruct<IValue<?>>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The source must be a ValueSubRecord, otherwise a ClassCastException is thrown.
    ValueSubRecord vFrom = (ValueSubRecord) pFromValue;
    // A move transfers the rid and the cached sub-record and empties the source, so the record is
    // not shared or deleted twice.
    if (pObjective == IValue.CopyObjective.forMove) {
      fRid = (ValueRID) vFrom.fRid.copy(this, IValue.CopyObjective.forMove);
      vFrom.fRid.reset();
      if (vFrom.fSubRecord != null) {
        fSubRecord = vFrom.fSubRecord;
        fSubRecord.setValueOwner(this);
        vFrom.fSubRecord = null;
      }
    } else {
      // Any other objective duplicates the content into this value's own sub-record; both
      // sub-records may be loaded or created here.
      getPojo().setValue(vFrom.getPojo().getValue().copy(getPojo(), IValue.CopyObjective.forDuplicate));
    }
    return (RET) this;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The rid is visited before the sub-record content; a stop from the rid ends the whole visit.
    if (vResult == IValueVisitor.Result.gotoNext) {
      if (fRid.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
      // Visiting the content loads or creates the sub-record.
      vResult = getPojo().getValue().accept(pVisitor);
    }
    return vResult.returnResult();
  }



  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Without forcing, events are not dispatched to a sub-record that was never loaded, to avoid
    // loading it.
    if (fSubRecord == null && !pForceUnmarshall)
      return;
    if (pDispatchInSubRecord) {
      ((IRecordStruct.IRecordStructInternal) getPojo()).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public void onSubRecordDirty() {
    ((IRecordStruct.IRecordStructInternal) getOwnerRecord()).addSubRecordDirty(this);
  }

  @Override
  public boolean saveSubRecord() {
    if (fSubRecord != null && fSubRecord.isDirty()) {
      // Returns true when the owner vetoes the save with Boolean.FALSE; a null or TRUE answer lets
      // the save go on.
      if (fOwner.onOwnedValueEvent("saveSubRecord", this, null) == Boolean.FALSE)
        return true;
      fSubRecord.save();
    }
    return false;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    // A sub-record without a persistent identity is saved first so that a real rid is written, not
    // a temporary one.
    if (fRid.isNew()) {
      getPojo().save();
      fRid.copyFrom(fSubRecord.getIdentity());
    }
    fRid.writeValue(pWriter);
    pWriter.endValue(getStruct());
  }

  @Override
  public ValueRID getRefRid() {
    return fRid;
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // Only rids that point to a record are reported as used.
    if (fRid.isValid()) {
      pCheckProcess.addSubRecordUse(fRid, getOwnerRecord()); // Détecte une utilisation correcte
    }
  }


  // **************************************************************
  // Méthodes pour la méthode de remise en cohérence d'une table
  // Ne doivent pas être appelée si on n'a sait pas ce que l'on fait !!!
  // **************************************************************

  /**
   * Force la mise à jour du rid.
   *
   * @param pRid
   */
  public void xUpdateRid(ORID pRid) {
    // Updates the rid without marking this value dirty and without touching the cached sub-record.
    this.fRid.copyFrom(pRid);
  }
}
