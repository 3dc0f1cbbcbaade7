/*
 * Base for values that wrap a separate object in fPojo, keep a dirty flag and hang off an owner.
 * setDirty marks this value and forwards the change to the owner; onPersist clears the flag again.
 * Driver, owner record and main record are asked of the owner and come back null while the value
 * is detached, but the database is always read from the OrientDB thread-local. Subclasses supply
 * createUnderlying, which getUnderlying calls on first access while fPojo is still null.
 */
package eu.velvevo.orient.recordstruct.value;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

public abstract class ValueWrappedObjectAbstract<T> extends ValueAbstract<T> implements IValueOwnerAware {
  protected T fPojo;
  protected IValueOwnerAware fOwner;
  protected boolean fDirty;

  protected ValueWrappedObjectAbstract() {
    fDirty = true;
  }

  protected ValueWrappedObjectAbstract(IValueOwnerAware pOwner) {
    fOwner = pOwner;
    fDirty = true;
  }

  /**
   * Lets a value built from stored data start clean by passing false; the other two constructors
   * always start dirty.
   */
  protected ValueWrappedObjectAbstract(IValueOwnerAware pOwner, boolean pIsDirty) {
    fOwner = pOwner;
    fDirty = pIsDirty;
  }

  @Override
  public T getPojo() {
    return (T) this;
  }

  // IValueOwnerAware

  @Override
  public <RET> RET setDirty() {
    if (!fDirty) {
      fDirty = true;
    }
    // The owner is notified on every call, even when this value was already dirty.
    if (fOwner != null) {
      fOwner.setDirty();
    }
    return (RET) this;
  }

  public boolean isDirty() {
    return fDirty;
  }

  @Override
  public IDbDriver getDriver() {
    return fOwner != null ? fOwner.getDriver() : null;
  }

  @Override
  public IDatabase getDb() {
    return (IDatabase) ODatabaseRecordThreadLocal.INSTANCE.get();
  }

  @Override
  public IRecordStruct<IValue<?>> getOwnerRecord() {
    return fOwner != null ? fOwner.getOwnerRecord() : null;
  }

  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    return fOwner != null ? fOwner.getMainRecord() : null;
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue pOwnedValue, Object pParams) {
    // Défaut : ignore
    return null;
  }

  @Override
  public <RET extends IValue<T>> RET attach(IValueOwnerAware pOwner) {
    // Replaces any previous owner without touching the dirty flag, so attaching alone does not
    // notify the new owner.
    this.fOwner = pOwner;
    return (RET) this;
  }

  public IValueOwnerAware getOwner() {
    return fOwner;
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    if (fDirty) {
      fDirty = false;
    }
  }

  /** La méthode tostring on récupére la valeur du ToString de l'object encapsulé */
  @Override
  public String toString() {
    return fPojo == null ? "null" : fPojo.toString();
  }

  /** Retourne l'objet underlying et créé celui ci à la volée si demandé */
  protected T getUnderlying() {
    // createUnderlying must assign fPojo; if it doesn't, null is returned and creation is tried
    // again on the next call.
    if (fPojo == null)
      createUnderlying();
    return fPojo;
  }

  /** Créé la valeur de l'objet underlying si besoin */
  protected abstract void createUnderlying();

}
