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
 * Métadonnées d'un état de l'historique : commentaire et drapeau posés sur le contenu vivant
 * (champs metaComment / metaFlag), puis déplacées sur l'entrée d'historique quand le contenu y est poussé
 * (cf HistoController).
 */
public class ValueHistoMeta extends ValueUpdatableLazyAbstract<ValueHistoMeta> implements IValueInitable {

  protected static final byte VERS_SER_HISTOMETA = -128;

  protected String fComment;
  protected byte fFlag;

  public ValueHistoMeta() {
  }

  public ValueHistoMeta(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<ValueHistoMeta> getStruct() {
    return WspOdbTypes.HISTO_META;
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

  public byte getFlag() {
    unmarshall();
    return fFlag;
  }

  public void setFlag(byte pFlag) {
    unmarshall();
    fFlag = pFlag;
    setDirty();
  }

  /**
   * true si un commentaire (non vide) ou un drapeau (non nul) est posé.
   */
  public boolean isFilled() {
    unmarshall();
    return (fComment != null && fComment.length() > 0) || fFlag != 0;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueHistoMeta>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    ValueHistoMeta vFrom = (ValueHistoMeta) pFromValue;
    unmarshall();
    fComment = vFrom.getComment();
    fFlag = vFrom.getFlag();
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
    fComment = pReader.getAsString();
    fFlag = pReader.getAsByte();
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Ordre : octet de version, commentaire, drapeau (cf readFromStream).
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_HISTOMETA);
    pWriter.addAsString(getComment());
    pWriter.addAsByte(getFlag());
    pWriter.endValue(getStruct());
  }
}
