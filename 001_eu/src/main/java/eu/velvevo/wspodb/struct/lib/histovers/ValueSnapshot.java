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
 * Extension d'un snapshot (figé) d'un contenu vivant : numéro de révision, scId et uri du contenu vivant,
 * lien vers le snapshot précédent (cf VersionController.fillAsSnapshot / saveSnapshot).
 */
public class ValueSnapshot extends ValueUpdatableLazyAbstract<ValueSnapshot> implements IValueInitable {

  protected static final byte VERS_SER_SNAPSHOT = -128;

  protected int fRevision;
  protected String fLiveScId;
  protected String fLiveSrcUri;
  /** Lien vers le snapshot précédent (cf WspOdbTypes.LINK_OLDER_SNAPSHOT), null pour le premier. */
  protected IValueLink fOlderSnp;

  public ValueSnapshot() {
  }

  public ValueSnapshot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueSnapshot> getStruct() {
    return WspOdbTypes.SNAPSHOT;
  }

  public int getRevision() {
    unmarshall();
    return fRevision;
  }

  public void setRevision(int pRevision) {
    unmarshall();
    fRevision = pRevision;
    setDirty();
  }

  /**
   * Le scId du contenu vivant dont c'est le snapshot.
   */
  public String getLiveScId() {
    unmarshall();
    return fLiveScId;
  }

  public void setLiveScId(String pLiveScId) {
    unmarshall();
    fLiveScId = pLiveScId;
    setDirty();
  }

  public String getLiveSrcUri() {
    unmarshall();
    return fLiveSrcUri;
  }

  public void setLiveSrcUri(String pLiveSrcUri) {
    unmarshall();
    fLiveSrcUri = pLiveSrcUri;
    setDirty();
  }

  public IValueLink getOlderSnpLnk() {
    unmarshall();
    return fOlderSnp;
  }

  public IValueLink getOrCreateOlderSnpLnk() {
    unmarshall();
    if (fOlderSnp == null) {
      fOlderSnp = WspOdbTypes.LINK_OLDER_SNAPSHOT.toValue(null, this);
      setDirty();
    }
    return fOlderSnp;
  }

  /**
   * La valeur du snapshot précédent, null s'il n'y en a pas.
   */
  public IValueSrcContent<?> getLastSnapshot() {
    unmarshall();
    if (fOlderSnp == null) return null;
    IRecordStruct<IValueSrcContent<?>> vRec = fOlderSnp.getLinked();
    return vRec != null ? vRec.getValue() : null;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue) unmarshall();
    if (fOlderSnp != null) fOlderSnp.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) unmarshall();
    if (fOlderSnp != null) fOlderSnp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext && fOlderSnp != null) {
      if (fOlderSnp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /**
   * Le lien vers le snapshot précédent n'est emporté que par un déplacement.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSnapshot>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueSnapshot vFrom = (ValueSnapshot) pFromValue;
    unmarshall();
    fRevision = vFrom.getRevision();
    fLiveScId = vFrom.getLiveScId();
    fLiveSrcUri = vFrom.getLiveSrcUri();
    if (pObjective == IValue.CopyObjective.forMove && vFrom.getOlderSnpLnk() != null) {
      fOlderSnp = (IValueLink) vFrom.getOlderSnpLnk().copy(this, pObjective);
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
    fRevision = pReader.getAsIntDynLength();
    fLiveScId = pReader.getAsString();
    fLiveSrcUri = pReader.getAsString();
    pReader.pushOwner(this);
    fOlderSnp = pReader.getAsValueOrNull();
    pReader.popOwner();
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Ordre : octet de version, révision, scId et uri du vivant, lien vers le précédent (ou null).
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_SNAPSHOT);
    pWriter.addAsIntDynLength(getRevision());
    pWriter.addAsString(getLiveScId());
    pWriter.addAsString(getLiveSrcUri());
    pWriter.addAsValueOrNull(fOlderSnp);
    pWriter.endValue(getStruct());
  }
}
