package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

/**
 * Racine des snapshots d'un contenu vivant : le lien vers le dernier snapshot (les précédents sont chaînés
 * par ValueSnapshot.getOlderSnpLnk()) et l'indicateur "le vivant a changé depuis ce snapshot"
 * (cf VersionController.findPreviousSnapshot / saveSnapshot).
 */
public class ValueSnapshotRoot extends ValueUpdatableLazyAbstract<ValueSnapshotRoot> implements IValueInitable {

  protected static final byte VERS_SER_SNAPSHOTROOT = -128;

  /** Lien vers le dernier snapshot (cf WspOdbTypes.LINK_OLDER_SNAPSHOT), null tant qu'il n'y en a pas. */
  protected IValueLink fLastSnp;
  /** true si le contenu vivant a été modifié depuis le dernier snapshot. */
  protected boolean fLiveDirty = true;

  public ValueSnapshotRoot() {
  }

  public ValueSnapshotRoot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueSnapshotRoot> getStruct() {
    return WspOdbTypes.SNAPSHOT_ROOT;
  }

  public IValueLink getLastSnpLnk() {
    unmarshall();
    return fLastSnp;
  }

  public IValueLink getOrCreateLastSnpLnk() {
    unmarshall();
    if (fLastSnp == null) {
      fLastSnp = WspOdbTypes.LINK_OLDER_SNAPSHOT.toValue(null, this);
      setDirty();
    }
    return fLastSnp;
  }

  /**
   * La valeur du dernier snapshot, null s'il n'y en a pas.
   */
  public IValueSrcContent<?> getLastSnapshot() {
    unmarshall();
    if (fLastSnp == null) return null;
    IRecordStruct<IValueSrcContent<?>> vRec = fLastSnp.getLinked();
    return vRec != null ? vRec.getValue() : null;
  }

  public boolean isLiveDirty() {
    unmarshall();
    return fLiveDirty;
  }

  public void setLiveDirty(boolean pLiveDirty) {
    unmarshall();
    if (fLiveDirty != pLiveDirty) {
      fLiveDirty = pLiveDirty;
      setDirty();
    }
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue) unmarshall();
    if (fLastSnp != null) fLastSnp.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) unmarshall();
    if (fLastSnp != null) fLastSnp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext && fLastSnp != null) {
      if (fLastSnp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /**
   * Seul un déplacement emporte le lien vers les snapshots ; une copie repart sans snapshot.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSnapshotRoot>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueSnapshotRoot vFrom = (ValueSnapshotRoot) pFromValue;
    unmarshall();
    if (pObjective == IValue.CopyObjective.forMove) {
      if (vFrom.getLastSnpLnk() != null) fLastSnp = (IValueLink) vFrom.getLastSnpLnk().copy(this, pObjective);
      fLiveDirty = vFrom.isLiveDirty();
    }
    setDirty();
    return (RET) this;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo != null) throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // version byte
    pReader.pushOwner(this);
    fLastSnp = pReader.getAsValueOrNull();
    pReader.popOwner();
    fLiveDirty = pReader.getAsBoolean();
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Ordre : octet de version, lien vers le dernier snapshot (ou null), indicateur liveDirty.
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_SNAPSHOTROOT);
    pWriter.addAsValueOrNull(fLastSnp);
    pWriter.addAsBoolean(fLiveDirty);
    pWriter.endValue(getStruct());
  }
}
