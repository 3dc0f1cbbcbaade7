package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Extension d'un snapshot qui en fait une version : label ("1", "2", "1/3"...), commentaire, auteur et date
 * du versionnement (cf VersionController.fillAsVersion).
 * <p>
 * La valeur n'est lue qu'à la demande (unmarshall()).
 */
public class ValueVersion extends ValueUpdatableLazyAbstract<ValueVersion> implements IValueInitable {

  protected static final byte VERS_SER_VERSION = -128;

  protected String fLabel;
  protected String fComment;
  protected String fVersBy;
  protected long fVersDate;

  public ValueVersion() {
  }

  public ValueVersion(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueVersion> getStruct() {
    return WspOdbTypes.VERSION;
  }

  public String getLabel() {
    unmarshall();
    return fLabel;
  }

  public void setLabel(String pLabel) {
    unmarshall();
    fLabel = pLabel;
    setDirty();
  }

  public String getComment() {
    unmarshall();
    return fComment;
  }

  public void setComment(String pComment) {
    unmarshall();
    fComment = pComment;
    setDirty();
  }

  /**
   * Le compte de l'utilisateur qui a créé la version.
   */
  public String getVersBy() {
    unmarshall();
    return fVersBy;
  }

  public void setVersBy(String pVersBy) {
    unmarshall();
    fVersBy = pVersBy;
    setDirty();
  }

  public long getVersDate() {
    unmarshall();
    return fVersDate;
  }

  public void setVersDate(long pVersDate) {
    unmarshall();
    fVersDate = pVersDate;
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueVersion>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueVersion vFrom = (ValueVersion) pFromValue;
    unmarshall();
    fLabel = vFrom.getLabel();
    fComment = vFrom.getComment();
    fVersBy = vFrom.getVersBy();
    fVersDate = vFrom.getVersDate();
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
    fLabel = pReader.getAsString();
    fComment = pReader.getAsString();
    fVersBy = pReader.getAsString();
    fVersDate = pReader.getAsLong();
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Ordre : octet de version, label, commentaire, auteur, date (cf readFromStream).
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_VERSION);
    pWriter.addAsString(getLabel());
    pWriter.addAsString(getComment());
    pWriter.addAsString(getVersBy());
    pWriter.addAsLong(getVersDate());
    pWriter.endValue(getStruct());
  }
}
