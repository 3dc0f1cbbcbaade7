/*
 * Integer value bound to a caller-supplied StructInteger, which serves as its struct, its rebuild
 * and check adapter, and the receiver of its persist events. A flag is true for values built in
 * memory and false for values read from a StructReader; onPersist forwards each event to the
 * struct, then clears the flag.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;

/**
 * Valeur customisée à travers {@link StructInteger#onTrigger(IValue, PersistEvent, IRecordStruct, boolean)}
 *
 */
public class ValueIntegerCustom extends ValueInteger {

  protected StructInteger fStruct;
  protected boolean fIsNew;

  public ValueIntegerCustom(StructInteger pStruct, Integer pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }


  protected ValueIntegerCustom(StructInteger pStruct, StructReader pReader) {
    super(pReader.getAsInteger());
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
  public StructInteger getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<Integer>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // A copy is always a new instance flagged new and sharing the same struct, even when the
    // source was read from storage.
    return (RET) new ValueIntegerCustom(getStruct(), getPojo());
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    // The flag is cleared only after the trigger, so on the first event the struct still sees
    // isNew() true.
    if (fIsNew) fIsNew = false;
  }

  public boolean isNew() {
    return fIsNew;
  }

}
