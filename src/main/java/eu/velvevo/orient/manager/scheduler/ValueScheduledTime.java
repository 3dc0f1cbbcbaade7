/*
 * Long value holding a scheduled time that remembers whether it has been persisted. Built from a
 * Long it starts as new, read from storage it starts as not new. The first onPersist clears the
 * flag after the struct's trigger has run.
 */
package eu.velvevo.orient.manager.scheduler;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;

public class ValueScheduledTime extends ValueLong {

  protected boolean fIsNew;

  public ValueScheduledTime(Long pValue) {
    super(pValue);
    fIsNew = true;
  }

  public ValueScheduledTime(StructReader pReader) {
    super(Long.valueOf(pReader.getAsLong()));
    fIsNew = false;
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Both rebuild and check adapters are answered by the shared struct, not by the value.
    if (pInterface == IRebuildValueAdapter.class) {
      return (I) this.getStruct();
    }
    if (pInterface == ICheckValueAdapter.class) {
      return (I) this.getStruct();
    }
    return super.getAdapted(pInterface);
  }

  @Override
  public StructScheduledTime getStruct() {
    return TypesBase.SCHEDULED_TIME;
  }

  @Override
  public <RET extends IValue<Long>> RET attach(IValueOwnerAware pOwner) {
    return (RET) this;
  }

  @Override
  public <RET extends IValue<Long>> RET copy(IValueOwnerAware pNewOwner, IValue.CopyObjective pObjective) {
    // A copy is a fresh value holding the same time and is marked new, whatever the objective.
    return (RET) new ValueScheduledTime(this.getPojo());
  }

  @Override
  public void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    this.getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    // The trigger runs first while fIsNew still reports the value as new; the flag is cleared only
    // afterwards.
    if (fIsNew) {
      fIsNew = false;
    }
  }

  public boolean isNew() {
    return fIsNew;
  }

}
