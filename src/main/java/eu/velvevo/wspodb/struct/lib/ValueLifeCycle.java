/*
 * Lazily loaded lifecycle value holding a state, an author, a date and an optional stamp. Every
 * getter and mutator calls unmarshall() first, so the fields reflect the serialized form before
 * they are read or overwritten, and mutations then call setDirty(). The stamp is a child value: it
 * is created on the first getStamp() call, and persist events, other events and visitors are
 * forwarded to it only when it exists. writeToStream and readFromStream must keep the same field
 * order: version byte, state, by, date, then the stamp or null.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IResetContentAdapter;
import eu.velvevo.wspodb.struct.IValueLifeCycle;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

/**
 * <p>
 * By default, the value is not loaded in memory. To load it, the value must be unmarshalled (q.v. method unmarshall()).
 *
 */

public class ValueLifeCycle extends ValueUpdatableLazyAbstract<ValueLifeCycle> implements IValueLifeCycle, IValueInitable, IResetContentAdapter {

  /**
   * Written as the first byte of the serialized form; readFromStream skips it without checking its
   * value.
   */
  protected static final byte VERS_SER_LC = -128;

  protected String fLcState = "";
  protected String fLcBy = "";
  protected long fLcDt;
  /**
   * Stays null until getStamp() creates it or readFromStream reads a non-null stamp; code that
   * must not create it checks this field directly.
   */
  protected IValueStamp fStamp;

  public ValueLifeCycle() {
  }

  public ValueLifeCycle(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Identity check: only the exact IResetContentAdapter class is answered by this object, and
    // any other interface goes to the superclass.
    if (pInterface == IResetContentAdapter.class)
      return (I) this;
    return super.getAdapted(pInterface);
  }

  @Override
  public IStruct<ValueLifeCycle> getStruct() {
    return WspOdbTypes.LIFECYCLE;
  }

  /**
   * <p>
   * Values are automatically unmarshalled as needed.
   */
  @Override
  public String getLcState() {
    unmarshall();
    return fLcState;
  }

  @Override
  public String getLcBy() {
    unmarshall();
    return fLcBy;
  }

  @Override
  public long getLcDate() {
    unmarshall();
    return fLcDt;
  }

  /**
   * Creates the stamp lazily with this value as owner, so writeToStream writes a stamp only after
   * this call or after one was loaded.
   */
  public IValueStamp getStamp() {
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions) {
    unmarshall();
    fLcState = pNewState;
    fLcBy = pBy;
    fLcDt = pDate;
    setDirty();
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // For a removed value the content is loaded before the stamp and the superclass handle the
    // event.
    if (pRemovedValue) {
      unmarshall();
    }
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {//NOSONAR
    if (pForceUnmarshall) {
      unmarshall();
    }
    // The touch stamp is set only when this value is dirty, and pParams must then be a Long. This
    // event is not forwarded to the stamp; every other event goes only to an existing stamp.
    if (pEvent == "updateTouchStamp") {
      // si cet objet a été modifié : on impose le touchStamp
      if (isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    }
    else if (fStamp != null) {
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The stamp is visited only when the visitor asked to continue, and a stop returned by the
    // stamp ends the whole visit.
    if (vResult == IValueVisitor.Result.gotoNext && fStamp != null) {
      if (fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<ValueLifeCycle>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // pFromValue must be a ValueLifeCycle, else a ClassCastException is thrown. The stamp is
    // copied only for the forMove objective; other copies keep this value's own stamp.
    ValueLifeCycle vFrom = (ValueLifeCycle) pFromValue;
    unmarshall();
    fLcState = vFrom.getLcState();
    fLcBy = vFrom.getLcBy();
    fLcDt = vFrom.getLcDate();
    if (pObjective == IValue.CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        // copy(this, ...) makes the new stamp owned by this value rather than by the source.
        fStamp = (IValueStamp) vFrom.fStamp.copy(this, pObjective);
      }
      else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    setDirty();
    return (RET) this;
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0x3FFF);
    pWriter.addAsByte(VERS_SER_LC);
    pWriter.addAsString(getLcState());
    pWriter.addAsString(getLcBy());
    pWriter.addAsLong(getLcDate());
    // The field is written as it is, without getStamp(), so no stamp is created just to serialize
    // it.
    pWriter.addAsValueOrNull(fStamp);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // pStruct is not forwarded; the superclass variant takes only the reader, the length and the
    // database flag.
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Un lifecycle POJO ne doit être null....
    if (pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // version byte
    // This value is pushed as owner around the nested stamp read and popped afterwards, matching
    // the owner that getStamp() passes to a new ValueStamp.
    pReader.pushOwner(this);
    fLcState = pReader.getAsString();
    fLcBy = pReader.getAsString();
    fLcDt = pReader.getAsLong();
    fStamp = (IValueStamp) pReader.getAsValueOrNull();
    pReader.popOwner();

    // Content read from the database starts clean; content from any other stream is marked dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public boolean resetContent() {
    return true;
  }

}
