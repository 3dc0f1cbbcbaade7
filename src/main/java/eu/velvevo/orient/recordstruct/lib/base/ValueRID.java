/*
 * Represents a record id as a value: it is an ORecordId itself, so getPojo returns this same
 * object. Copying creates a new ValueRID from this id, while copyFrom overwrites this object in
 * place. Attaching to an owner, persist events and other events leave it unchanged. writeValue
 * emits the same 10-byte short-then-long layout that ValueListRID uses per entry.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;

public class ValueRID extends ORecordId implements IValue<ORID> {

  public ValueRID() {
    super();
  }

  public ValueRID(int pClusterId, long pPosition) {
    super(pClusterId, pPosition);
  }

  public ValueRID(int pClusterIdId) {
    super(pClusterIdId);
  }

  public ValueRID(ORID pParentRid) {
    super(pParentRid);
  }

  public ValueRID(String pRecordId) {
    super(pRecordId);
  }


  @Override
  public IStruct getStruct() {
    return TypesBase.RID;
  }

  @Override
  public ORID getPojo() {
    // The value and its pojo are one and the same object, so changes through either one are seen
    // by both.
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // The new owner and the objective are not used; the copy only takes this id's cluster and
    // position.
    return (RET) new ValueRID(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be an ORID, otherwise the cast throws ClassCastException; the copy is done
    // by ORecordId's own copyFrom.
    copyFrom((ORID) pFromValue);
    return (RET) this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET attach(IValueOwnerAware pOwner) {
    // Returns this object unchanged and does not keep pOwner.
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {}

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    return pVisitor.visitValue(this).returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {}

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Ten bytes: the cluster id narrowed to a short, followed by the long cluster position.
    pWriter.startValue(getStruct(), 10);
    pWriter.addAsShort((short) getClusterId());
    pWriter.addAsLong(getClusterPosition());
    pWriter.endValue(getStruct());
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Returns null for every interface.
    return null;
  }

}
