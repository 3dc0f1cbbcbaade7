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

/**
 * Racine de l'historique d'un contenu vivant : le lien vers l'entrée d'historique la plus récente (les
 * suivantes sont chaînées par WspOdbTypes.LINK_OLDER_HISTO) et le nombre d'entrées ajoutées depuis le
 * dernier nettoyage (cf HistoController).
 */
public class ValueHistoRoot extends ValueUpdatableLazyAbstract<ValueHistoRoot> implements IValueInitable {

  protected static final byte VERS_SER_HISTOROOT = -128;

  /** Lien (esclave, cf LINK_OLDER_HISTO) vers l'entrée la plus récente ; null tant qu'il n'y en a pas. */
  protected IValueLink fOlderEntry;
  protected int fCountEntries;

  public ValueHistoRoot() {
  }

  public ValueHistoRoot(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueHistoRoot> getStruct() {
    return WspOdbTypes.HISTO_ROOT;
  }

  public IValueLink getOlderEntry() {
    unmarshall();
    return fOlderEntry;
  }

  public IValueLink getOrCreateOlderEntry() {
    unmarshall();
    if (fOlderEntry == null) {
      fOlderEntry = WspOdbTypes.LINK_OLDER_HISTO.toValue(null, this);
      setDirty();
    }
    return fOlderEntry;
  }

  public int getCountEntries() {
    unmarshall();
    return fCountEntries;
  }

  public void setCountEntries(int pCountEntries) {
    unmarshall();
    fCountEntries = pCountEntries;
    setDirty();
  }

  public void incrementCountEntries() {
    unmarshall();
    fCountEntries++;
    setDirty();
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (pRemovedValue) unmarshall();
    if (fOlderEntry != null) fOlderEntry.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) unmarshall();
    if (fOlderEntry != null) fOlderEntry.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if (vResult == IValueVisitor.Result.gotoNext && fOlderEntry != null) {
      if (fOlderEntry.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  /**
   * Seul un déplacement emporte le lien vers l'historique ; une duplication ne copie que le compteur.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueHistoRoot>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueHistoRoot vFrom = (ValueHistoRoot) pFromValue;
    unmarshall();
    fCountEntries = vFrom.getCountEntries();
    if (pObjective == IValue.CopyObjective.forMove && vFrom.getOlderEntry() != null) {
      fOlderEntry = (IValueLink) vFrom.getOlderEntry().copy(this, pObjective);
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
    fOlderEntry = pReader.getAsValueOrNull();
    pReader.popOwner();
    fCountEntries = pReader.getAsIntDynLength();
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Ordre : octet de version, lien vers l'entrée la plus récente (ou null), nombre d'entrées.
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_HISTOROOT);
    pWriter.addAsValueOrNull(fOlderEntry);
    pWriter.addAsIntDynLength(fCountEntries);
    pWriter.endValue(getStruct());
  }
}
