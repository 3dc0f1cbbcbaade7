/*
 * Long value bound to a caller-supplied StructLong, which serves as its struct, its rebuild and
 * check adapter, and the receiver of its persist events. Its new flag starts true when built from
 * a Long and false when read from a StructReader; onPersist hands each event to the struct, then
 * clears the flag.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;

/**
 * Valeur customisée à travers {@link StructLong#onTrigger(IValue, PersistEvent, IRecordStruct, boolean)}
 *
 */
public class ValueLongCustom extends ValueLong {

  protected StructLong fStruct;
  protected boolean fIsNew;

  public ValueLongCustom(StructLong pStruct, Long pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }


  protected ValueLongCustom(StructLong pStruct, StructReader pReader) {
    super(pReader.getAsLong());
    fStruct = pStruct;
    fIsNew = false;
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == IRebuildValueAdapter.class) return (I) getStruct();
    else if (pInterface == ICheckValueAdapter.class) return (I) getStruct();
    else return super.getAdapted(pInterface);
  }

  @Override
  public StructLong getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<Long>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // Copies are fresh instances marked new and sharing the struct, whatever the source's flag.
    return (RET) new ValueLongCustom(getStruct(), getPojo());
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    // The flag is dropped after the trigger runs, so the first trigger still sees isNew() true.
    if (fIsNew) fIsNew = false;
  }

  public boolean isNew() {
    return fIsNew;
  }

}
