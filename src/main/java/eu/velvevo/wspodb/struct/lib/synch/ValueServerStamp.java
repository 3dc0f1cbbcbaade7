package eu.velvevo.wspodb.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueServerStamp;

/**
 * This value holds infos relative to one server (i.e. one hom domain)
 */
public class ValueServerStamp extends ValueUpdatableAbstract<IValueServerStamp> implements IValueServerStamp, Comparable<IValueServerStamp>, IValueInitable {

  /** id of the synch server this item is relative to. */
  protected int fSynchServerId;
  /** last server stamp of the synch server. It is the stamp assigned to the last modification of this item on the server. */
  protected long fServerStamp = ValueStamp.MIN_VALUE;
  /**
   * is this item or one of his children have received a modification (but the serverStamp is not updated)? If set to false by synch engine, it avoid to face same object for synch purpose more than once.
   */
  protected boolean fSynchDirty = true;
  /** various datas. */
  // TODO revoir - histo, id primaire, liens etc...
  protected IValue<?> fSynchDatas;
  /**
   * When we load this item from DB, this is set to the content of {@link #fSynchDatas} so that, when onPersist is called, we can call onPersist on the old datas if the datas has been updated (setSynchDatas). We
   * do nothing if the datas simply grow!
   */
  protected IValue<?> fOriginalSynchDatas;

  /**
   * Next entry of the per-server singly linked list rooted at ValueStamp.fFirstServerStamp; null
   * ends the list.
   */
  protected ValueServerStamp fNext;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.SYNCH_SERVERSTAMP;
  }

  @Override
  public long getServerStamp() {
    return fServerStamp;
  }

  @Override
  public void setServerStamp(long pTouchStamp) {
    fServerStamp = pTouchStamp;
    // Assigning a server stamp means this item is now in step with that server, so the
    // pending-synch flag is cleared here.
    fSynchDirty = false;
    setDirty();
  }

  @Override
  public int getSynchServerId() {
    return fSynchServerId;
  }

  public void setSynchServerId(int pSynchServerId) {
    fSynchServerId = pSynchServerId;
    setDirty();
  }

  @Override
  public boolean isSynchDirty() {
    return fSynchDirty;
  }

  @Override
  public void setSynchDirty(boolean pSynchDirty) {
    fSynchDirty = pSynchDirty;
    setDirty();
  }

  @Override
  public IValue<?> getSynchDatas() {
    return fSynchDatas;
  }

  @Override
  public void setSynchDatas(IValue<?> pSynchDatas) {
    fSynchDatas = pSynchDatas;
    setDirty();
  }

  @Override
  public int compareTo(IValueServerStamp pOther) {
    long vOther = pOther.getServerStamp();
    // Orders by server stamp only; two entries for different servers with equal stamps compare as
    // 0.
    return fServerStamp < vOther ? -1 : fServerStamp == vOther ? 0 : 1;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<IValueServerStamp>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Only a move copies anything; every other objective leaves this value untouched and returns
    // it as is.
    if (pObjective == IValue.CopyObjective.forMove) {
      ValueServerStamp vFrom = (ValueServerStamp) pFromValue;
      fSynchServerId = vFrom.fSynchServerId;
      fServerStamp = vFrom.fServerStamp;
      fSynchDirty = vFrom.fSynchDirty;
      if (vFrom.fSynchDatas != null)
        this.fSynchDatas = vFrom.fSynchDatas.copy(this, pObjective);
      else
        this.fSynchDatas = null;
      // The rest of the chain is copied under fOwner, not under this entry, so the copied entries
      // keep the list owner as their owner.
      if (vFrom.fNext != null) this.fNext = (ValueServerStamp) vFrom.fNext.copy(fOwner, pObjective);
      this.setDirty();
    }
    return (RET) this;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Old datas are told they are removed when this value is removed or when setSynchDatas
    // replaced them; datas that only grew are the same object and get no removal notice.
    if (fOriginalSynchDatas != null && (pRemovedValue || fOriginalSynchDatas != fSynchDatas)) {
      fOriginalSynchDatas.onPersist(pStep, pRecord, true);
    }
    if (fSynchDatas != null) fSynchDatas.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    // Datas are visited only if the visitor asked to go on after this node; a stop from the datas
    // stops the whole walk.
    if (vResult == IValueVisitor.Result.gotoNext && fSynchDatas != null) {
      if (fSynchDatas.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fSynchDatas != null) fSynchDatas.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  // ------------------------------------------------------------------------------------------
  // Implémentation - IValueInitable
  // ------------------------------------------------------------------------------------------

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if (pPojo == null) return;
    // Only a Long sets the server stamp; server id, dirty flag and datas keep their defaults. Null
    // is accepted and changes nothing.
    if (pPojo instanceof Long) {
      fServerStamp = (Long) pPojo;
      return;
    }
    throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fSynchServerId = pReader.getAsInteger();
    fServerStamp = pReader.getAsLong();
    fSynchDirty = pReader.getAsBoolean();
    fSynchDatas = pReader.getAsValueOrNull();
    // A value read from the DB starts clean; one rebuilt from any other stream must be written
    // again.
    fDirty = !pInitFromDb;
    if (pInitFromDb) fOriginalSynchDatas = fSynchDatas;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The field order below must match initFromStream exactly: int id, long stamp, boolean dirty,
    // nullable datas.
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsInteger(fSynchServerId);
    pWriter.addAsLong(fServerStamp);
    pWriter.addAsBoolean(fSynchDirty);
    pWriter.addAsValueOrNull(fSynchDatas);
    pWriter.endValue(getStruct());
  }

}
