/*
 * Holds one string identifier inside a record struct, decoded lazily from the stream and generated
 * through ScIdFactoryMgr the first time it is requested. Every accessor calls unmarshall() before
 * testing fScId, so a stored id is decoded before it is judged absent. Once an id is present,
 * setScId and buildScId both throw rather than overwrite it. The adapter lookup returns the shared
 * struct for the rebuild and check tools and this value for permanent deletion, which keeps the
 * id.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.struct.IDeletePermanentlyAdapter;
import eu.velvevo.wspodb.struct.IValueScId;

public class ValueScId extends ValueUpdatableLazyAbstract<String> implements IValueScId, IDeletePermanentlyAdapter {

  /**
   * Null means no id yet: getScId fills it on demand, while getScIdIfExist and toString leave it
   * null.
   */
  protected String             fScId;

  public ValueScId(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public ValueScId(String pScId, IValueOwnerAware pOwner) {
    super(pOwner);
    fScId = pScId;
  }

  public ValueScId(String pScId, IValueOwnerAware pOwner, boolean pDirty) {
    super(pOwner);
    fScId = pScId;
    fDirty = pDirty;
  }

  /**
   * Reading constructor: only the reader position and length are kept here, and fScId stays null
   * until unmarshall reaches readFromStream.
   */
  protected ValueScId(IValueOwnerAware pOwner, StructReader pReader, int pLen) {
    super(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == IRebuildValueAdapter.class) {
      return (I) getStruct();
    } else if (pInterface == ICheckValueAdapter.class) {
      return (I) getStruct();
    } else  if (pInterface == IDeletePermanentlyAdapter.class) {
      return (I)this;
    } else {
      return super.getAdapted(pInterface);
    }
  }

  @Override
  public StructScId getStruct() {
    return WspOdbTypes.SCID;
  }

  @Override
  public String getPojo() {
    return getScId();
  }

  @Override
  public String getScId() {
    // Without this call a not-yet-decoded id would look null, and buildScId (which unmarshalls
    // itself) would then find it and throw.
    unmarshall();
    if (fScId == null) {
      buildScId();
    }
    return fScId;
  }

  @Override
  public String getScIdIfExist() {
    unmarshall();
    return fScId;
  }
  
  @Override
  public void setScId(String pScId) {
    unmarshall();
    if (fScId != null) {
      throw LogMgr.newException("ScId already setted.");
    }
    fScId = pScId;
    setDirty();
  }

  @Override
  public String buildScId() {
    unmarshall();
    if (fScId != null) {
      throw LogMgr.newException("ScId already setted.");
    }
    // The new id comes from the factory for this value's own database, and the value is marked
    // dirty so it gets written.
    fScId = ScIdFactoryMgr.newScId(getDb());
    setDirty();
    return fScId;
  }

  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Only forMove copies anything, and every other objective returns this unchanged; the cast
    // requires a ValueScId source, and setScId throws if this value already has an id.
    if (pObjective == IValue.CopyObjective.forMove) {
      setScId(((ValueScId)pFromValue).getScId());
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    // The struct trigger runs first, then the dirty flag is cleared for the persist step.
    if (fDirty) {
      fDirty = false;
    }
  }
  
  @Override
  public void deletePermanently() {
    // Nothing to do: the scId is kept.
  }

  @Override
  public String toString() {
    return getScIdIfExist();
  }

  // * stream *************************************************
  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    fScId = pReader.readString(pLen);
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // Uses getScId, so writing a value that has no id generates and stores one first; the declared
    // length is the character count of the id.
    String vScId = getScId();
    pWriter.startValue(getStruct(), vScId.length());
    pWriter.writeChars(vScId);
    pWriter.endValue(getStruct());
  }

}
