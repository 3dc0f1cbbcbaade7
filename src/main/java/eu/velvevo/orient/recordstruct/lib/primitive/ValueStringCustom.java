/*
 * String value bound to a StructStringCustom, which serves as its struct, its rebuild and check
 * adapter, and the receiver of its persist events. A new flag tells in-memory values from stored
 * ones: it is false for the struct-only constructor, the negation of pFromDb for the
 * three-argument one, and true for the public one; onPersist forwards each event to the struct and
 * then clears it.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;

public class ValueStringCustom extends ValueImmutableAbstract<String> {

  protected StructStringCustom fStruct;
  protected boolean fIsNew;

  /**
   * Sets no pojo; the lazy subclass fills it on first read.
   */
  protected ValueStringCustom(StructStringCustom pStruct) {
    fStruct = pStruct;
    fIsNew = false;
  }

  protected ValueStringCustom(StructStringCustom pStruct, String pValue, boolean pFromDb) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = !pFromDb;
  }

  public ValueStringCustom(StructStringCustom pStruct, String pValue) {
    super(pValue);
    fStruct = pStruct;
    fIsNew = true;
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == IRebuildValueAdapter.class) return (I) getStruct();
    else if (pInterface == ICheckValueAdapter.class) return (I) getStruct();
    else return super.getAdapted(pInterface);
  }

  @Override
  public StructStringCustom getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<String>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    return (RET) new ValueStringCustom(getStruct(), getPojo());
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    getStruct().onTrigger(this, pStep, pRecord, pRemovedValue);
    if (fIsNew) fIsNew = false;
  }

  public boolean isNew() {
    return fIsNew;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    String vPojo = getPojo();
    // A null pojo is written as an empty string with size 0.
    if (vPojo == null) vPojo = "";
    pWriter.startValue(getStruct(), vPojo.length() * 2);
    pWriter.writeChars(vPojo);
    pWriter.endValue(getStruct());
  }

}
