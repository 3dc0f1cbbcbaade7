/*
 * A record struct nested inside another record, reporting a fixed sub-record type. Dirtiness and
 * identity changes are forwarded to the owning IValueSubRecord set through setValueOwner, and
 * lookups of the main record also go through that owner. setDirty and addSubRecordDirty both run
 * the base class work first and then notify the owner, so a change travels up through the chain of
 * owners. detach and resetValue drop the owner link.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordAbstract;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.ISubRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueSubRecord;

public class SubRecordStructImpl<T extends IValue<?>> extends RecordStructImpl<T> implements ISubRecordStruct<T> {

  /**
   * Type byte returned by getRecordType for every sub-record.
   */
  public static final byte SUBRECORD_TYPE = 116;

  /**
   * Owner notified through {@link IValueSubRecord#onSubRecordDirty()} when modifications are made on this subrecord.
   */
  protected IValueSubRecord fOwner;

  @Override
  public void setValueOwner(IValueSubRecord pSubRecordOwner) {
    fOwner = pSubRecordOwner;
  }

  @Override
  public byte getRecordType() {
    return SUBRECORD_TYPE;
  }

  @Override
  public ORecordAbstract<T> setDirty() {
    super.setDirty();
    if (fOwner != null) {
      fOwner.onSubRecordDirty();
    }
    return this;
  }

  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    // Delegates without a null check, so an owner must be set before calling this.
    return fOwner.getMainRecord();
  }

  @Override
  public void addSubRecordDirty(IValueSubRecord pValueSubRecord) {
    super.addSubRecordDirty(pValueSubRecord);
    if (fOwner != null) {
      fOwner.onSubRecordDirty();
    }
  }

  @Override
  public void onAfterIdentityChanged(ORecord<?> pRecord) {
    // Only a change of this record's own identity is forwarded to the owner.
    if (fOwner != null && pRecord == this) {
      fOwner.onSubrecordRidChanged(this);
    }
  }

  @Override
  public boolean detach() {
    super.detach();
    fOwner = null;
    return true;
  }

  @Override
  public ORecordAbstract<T> resetValue() {
    super.resetValue();
    fOwner = null;
    return this;
  }

  @Override
  public RecordStructImpl<IValue<?>> copy() {
    // The copy is built from toStream() together with the id, version, pin state and status.
    if (_dirty) {
      throw new IllegalStateException("Copy dirty record is not allowed.");
    }
    // fOwner is not copied, so the clone starts without an owner.
    final SubRecordStructImpl vCloned = new SubRecordStructImpl();
    vCloned._recordId.copyFrom(_recordId);
    vCloned._source = toStream();
    vCloned._version = _version;
    vCloned._pinned = _pinned;
    vCloned._status = _status;
    return vCloned;
  }

}
