/*
 * Holds the label, comment, author and date of a version as a lazily read value. Each getter and
 * setter calls unmarshall() first, so the fields are loaded from the stream before they are read
 * or overwritten, and each setter calls setDirty() so the value gets written again. The base class
 * writes a version byte, then calls writeFields, and on reading skips that byte, then calls
 * readFields.
 */
package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Extension d'un snapshot qui en fait une version : label ("1", "2", "1/3"...), commentaire, auteur et date
 * du versionnement (cf VersionController.fillAsVersion).
 * <p>
 * La valeur n'est lue qu'à la demande (unmarshall()).
 */
public class ValueVersion extends ValueHistoVersAbstract<ValueVersion> {

  protected String fLabel;
  protected String fComment;
  protected String fVersBy;
  /**
   * Stored as a long through getAsLong and addAsLong; the code gives it no unit or time zone.
   */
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

  @Override
  protected void copyFields(ValueVersion pFrom, IValue.CopyObjective pObjective) {
    fLabel = pFrom.getLabel();
    fComment = pFrom.getComment();
    fVersBy = pFrom.getVersBy();
    fVersDate = pFrom.getVersDate();
  }

  @Override
  protected void readFields(StructReader pReader) {
    // Must read in the same order that writeFields writes: label, comment, author, date. Adding or
    // reordering a field means changing both methods, or stored versions will be read into the
    // wrong fields.
    fLabel = pReader.getAsString();
    fComment = pReader.getAsString();
    fVersBy = pReader.getAsString();
    fVersDate = pReader.getAsLong();
  }

  @Override
  protected void writeFields(IStructWriter pWriter) {
    // Ordre : label, commentaire, auteur, date (cf readFields).
    pWriter.addAsString(getLabel());
    pWriter.addAsString(getComment());
    pWriter.addAsString(getVersBy());
    pWriter.addAsLong(getVersDate());
  }
}
