package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Métadonnées d'un état de l'historique : commentaire et drapeau posés sur le contenu vivant
 * (champs metaComment / metaFlag), puis déplacées sur l'entrée d'historique quand le contenu y est poussé
 * (cf HistoController).
 */
public class ValueHistoMeta extends ValueHistoVersAbstract<ValueHistoMeta> {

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
    // A null or empty comment with a zero flag counts as unfilled. Any nonzero flag counts as
    // filled, including negative byte values.
    return (fComment != null && fComment.length() > 0) || fFlag != 0;
  }

  @Override
  protected void copyFields(ValueHistoMeta pFrom, IValue.CopyObjective pObjective) {
    // Reading through pFrom's getters unmarshalls the source first. The copy objective is ignored,
    // so a move and a duplicate both copy comment and flag.
    fComment = pFrom.getComment();
    fFlag = pFrom.getFlag();
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Must stay in the order of writeFields: comment, then flag.
    fComment = pReader.getAsString();
    fFlag = pReader.getAsByte();
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Ordre : commentaire, drapeau (cf readFields).
    pWriter.addAsString(getComment());
    pWriter.addAsByte(getFlag());
  }
}
