package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

/**
 * Base des extensions d'historique et de versions (ValueHistoMeta, ValueVersion, ValueHistoVersLinkAbstract) :
 * valeur lue à la demande (unmarshall()), sans forme pojo, sérialisée derrière un octet de version.
 * <p>
 * Chaque extension ne fournit que ses champs : readFields / writeFields (dans le même ordre) et copyFields.
 */
public abstract class ValueHistoVersAbstract<T> extends ValueUpdatableLazyAbstract<T> implements IValueInitable {

  /**
   * Written before the fields. readFromStream skips it without checking its value, so the field
   * layout cannot vary with it.
   */
  protected static final byte VERS_SER = -128;

  protected ValueHistoVersAbstract() {
  }

  protected ValueHistoVersAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /** Lit les champs, après l'octet de version. */
  protected abstract void readFields(StructReader pReader);

  /** Écrit les champs, après l'octet de version, dans l'ordre de readFields. */
  protected abstract void writeFields(IStructWriter pWriter);

  /** Copie les champs de pFrom (la valeur courante est déjà lue). */
  protected abstract void copyFields(T pFrom, IValue.CopyObjective pObjective);

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    unmarshall();
    // pFromValue must be the same type as this value. The cast is unchecked, so a mismatch only
    // fails inside copyFields.
    copyFields((T) pFromValue, pObjective);
    setDirty();
    return (RET) this;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; these values are created empty or read from a stream.
    if (pPojo != null) throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // version byte
    readFields(pReader);
    // A value read from the database starts clean. A value read from any other stream is dirty, so
    // it gets written.
    fDirty = !pInitFromDb;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Framed by startValue/endValue: version byte, then the subclass fields.
    pWriter.startValue(getStruct(), IStruct.DYNAMICLENGTH_MAX_FOR_2_BYTES);
    pWriter.addAsByte(VERS_SER);
    writeFields(pWriter);
    pWriter.endValue(getStruct());
  }
}
