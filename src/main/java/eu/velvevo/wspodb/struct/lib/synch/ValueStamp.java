package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.manager.transacnumber.ITransacNumberMgr;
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
import eu.velvevo.wspodb.struct.IValueServerStamp;
import eu.velvevo.wspodb.struct.IValueStamp;

/**
 * A value to get/update the touch stamp of an item. For each remote server with whom the domain is synched, we store
 * a {@link ValueServerStamp} associated to this item.
 */
public class ValueStamp extends ValueUpdatableLazyAbstract<Long> implements IValueStamp, Comparable<IValueStamp>, IValueInitable {
  /**
   * Version of serialization of this item.
   */
  protected static final byte VERS_SER_STAMP = (byte) 0x80;

  /**
   * When we receive a modification of a synched item on the server side, this stamp is updated.
   */
  protected Long fTouchStamp = MIN_VALUE;
  /**
   * List of {@link ValueServerStamp}, containing server stamp associated to this item for each synched distant domain (1 per distant domain).
   */
  protected ValueServerStamp fFirstServerStamp;

  /**
   * Creation based on factory.
   * 
   * @param pOwner owner of this touchStamp.
   */
  public ValueStamp(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  /**
   * Creation based by ctx persist.
   */
  public ValueStamp() {
    super();
  }

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.STAMP;
  }

  @Override
  public Long getPojo() {
    // Fields are filled lazily, so every accessor unmarshalls first.
    unmarshall();
    return fTouchStamp;
  }

  @Override
  public long getTouchStamp() {
    unmarshall();
    return fTouchStamp;
  }

  @Override
  public Long updateTouchStamp() {
    unmarshall();
    ITransacNumberMgr vTransacNumber = (ITransacNumberMgr) fOwner.getDb().getManager("touchStampFactory");
    Long vTs = vTransacNumber.getCurrentTransacNumber();
    this.setTouchStamp(vTs);
    return vTs;
  }

  @Override
  public void setTouchStamp(Long pTouchStamp) {
    unmarshall();
    // The touch stamp only moves forward: a smaller or equal value is ignored and does not mark
    // the server entries dirty. A null argument throws NullPointerException on unboxing.
    if (fTouchStamp.longValue() < pTouchStamp.longValue()) {
      fTouchStamp = pTouchStamp;
      // Any real advance marks every known server entry as needing synch.
      dispatchSynchDirty();
      setDirty();
    }
  }

  @Override
  public IValueServerStamp getServerStamp(int pServerId) {
    unmarshall();
    for (ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
      if (pServerId == vNext.fSynchServerId) return vNext;
    }
    return null;
  }

  @Override
  public IValueServerStamp getOrCreateServerStamp(int pServerId) {
    unmarshall();
    for (ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
      if (pServerId == vNext.fSynchServerId) return vNext;
    }
    // not found, let's create a new child for this distant server id

    ValueServerStamp vServerStamp = WspOdbTypes.SYNCH_SERVERSTAMP.toValue(null, this);
    vServerStamp.setSynchServerId(pServerId);
    vServerStamp.fNext = fFirstServerStamp;
    this.fFirstServerStamp = vServerStamp;
    setDirty();
    return vServerStamp;
  }

  @Override
  public int compareTo(IValueStamp pOther) {
    unmarshall();
    // Compares on touch stamps; pOther.getPojo() is unmarshalled by the other value.
    return fTouchStamp.compareTo(pOther.getPojo());
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A removed value is unmarshalled first so its server entries are loaded and can get the
    // removal notice.
    if (pRemovedValue) unmarshall();
    if (fDirty) fDirty = false;
    // As we are updated on persist, we should take care of the existence of children...
    if (fFirstServerStamp != null) fFirstServerStamp.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // No unmarshall here, so a value that is not loaded yet passes the event to no server entry.
    for (ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
      vNext.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
        if (vNext.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<Long>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    if (pObjective == IValue.CopyObjective.forMove) {
      unmarshall();
      ValueStamp vFrom = (ValueStamp) pFromValue;
      fTouchStamp = vFrom.getPojo();
      // Copying the head copies the whole chain, since ValueServerStamp.copyFrom copies fNext too.
      if (vFrom.fFirstServerStamp != null) fFirstServerStamp = (ValueServerStamp) vFrom.fFirstServerStamp.copy(this, pObjective);
      setDirty();
    }
    return (RET) this;
  }

  protected void dispatchSynchDirty() {
    for (ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
      vNext.setSynchDirty(true);
    }
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo == null) return;
    if (pPojo instanceof Long) {
      fTouchStamp = (Long) pPojo;
      return;
    }
    throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // The version byte written by writeToStream is read and ignored; every version is parsed the
    // same way.
    pReader.skipByte(); // TODO gérer les versions de persistances...

    fTouchStamp = pReader.getAsLong();

    // builds list of ValueServerStamp (one per distant server who receive at least one modification)
    int vCountServerStamp = pReader.getAsIntDynLength();
    if (vCountServerStamp > 0) {
      // Entries are read with this value pushed as owner so each one is attached to this stamp;
      // popOwner must match.
      pReader.pushOwner(this);
      {
        // Rebuilds the list in stored order, which keeps the head-first order of writeToStream. A
        // count of 0 leaves fFirstServerStamp as it was.
        fFirstServerStamp = (ValueServerStamp) pReader.getAsValue();
        vCountServerStamp--;
        ValueServerStamp vNext = fFirstServerStamp;
        while (vCountServerStamp > 0) {
          vNext.fNext = (ValueServerStamp) pReader.getAsValue();
          vNext = vNext.fNext;
          vCountServerStamp--;
        }
      }
      pReader.popOwner();
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 127);
    pWriter.addAsByte(VERS_SER_STAMP);
    pWriter.addAsLong(fTouchStamp);

    // compute servers stamps count
    int vCountServerStamp = 0;
    ValueServerStamp vNext = fFirstServerStamp;
    while (vNext != null) {
      vCountServerStamp++;
      vNext = vNext.fNext;
    }
    // The count is written before the entries so readFromStream knows how many values follow.
    pWriter.addAsIntDynLength(vCountServerStamp);
    for (vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext) {
      vNext.writeValue(pWriter);
    }

    pWriter.endValue(getStruct());

  }
}
