/*
 * Holds a value's owner and its dirty flag, and passes each setDirty call up to the owner, so
 * marking a nested value dirty also marks everything above it. Driver and record lookups go
 * through the owner and give null when no owner is attached, while getDb reads the thread-local
 * database instead. onPersist clears the flag.
 */
package eu.velvevo.orient.recordstruct.value;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

/**
 * Valeur modifiable rattachée à un propriétaire, qu'elle informe lorsqu'elle devient dirty.
 */
public abstract class ValueUpdatableAbstract<T> extends ValueAbstract<T> implements IValueOwnerAware {

  /**
   * Propriétaire de la valeur.
   */
  protected IValueOwnerAware fOwner;
  /**
   * Si true cela signifie qu'il y a des modifications non encore persistées.
   */
  protected boolean          fDirty;

  protected ValueUpdatableAbstract() {
    // Starts dirty; only the three-argument constructor lets a value start clean.
    fDirty = true;
  }

  protected ValueUpdatableAbstract(IValueOwnerAware pOwner) {
    fOwner = pOwner;
    fDirty = true;
  }

  protected ValueUpdatableAbstract(IValueOwnerAware pOwner, boolean pIsDirty) {
    fOwner = pOwner;
    fDirty = pIsDirty;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getPojo() {
    // The value object itself serves as its pojo, so T must be a type that this class or its
    // subclass implements.
    return (T)this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET> RET setDirty() {
    if (!fDirty) {
      fDirty = true;
    }
    // The owner is notified on every call, even when this value was already dirty.
    if (fOwner != null) {
      fOwner.setDirty();
    }
    return (RET)this;
  }

  public boolean isDirty() {
    return fDirty;
  }

  public IValueOwnerAware getOwner() {
    return fOwner;
  }

  @Override
  public IDbDriver getDriver() {
    return fOwner != null ? fOwner.getDriver() : null;
  }

  @Override
  public IDatabase getDb() {
    // Ignores the owner and returns the database bound to the current thread.
    return (IDatabase)ODatabaseRecordThreadLocal.INSTANCE.get();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public IRecordStruct<IValue<?>> getOwnerRecord() {
    return fOwner != null ? fOwner.getOwnerRecord() : null;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    return fOwner != null ? fOwner.getMainRecord() : null;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // By default, events from owned values are not handled and null is returned.
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <RET extends IValue<T>> RET attach(IValueOwnerAware pOwner) {
    // Replaces the owner without marking the value dirty or notifying either owner.
    fOwner = pOwner;
    return (RET)this;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct< ? > pRecord, boolean pRemovedValue) {
    // Clears the flag whatever pStep, pRecord or pRemovedValue hold.
    if (fDirty) {
      fDirty = false;
    }

  }

}
