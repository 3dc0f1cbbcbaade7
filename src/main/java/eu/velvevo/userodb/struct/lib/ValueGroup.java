/*
 * Persists a user group as a struct value. It adds a display name to the account, status, sync
 * stamp, group links, roles, email and extendable data held by the shared base class. writeValue
 * and initFromStream must keep the same field order, because reading walks the stream by position
 * with no field tags.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

/**
 * Implémentation en Java d'un groupe d'utilisateur (Voir {@link ValueUser}).
 */
public class ValueGroup extends ValueUserGroupAbstract<ValueGroup> {
  
  /**
   * Written as the first byte of each group record. initFromStream skips it, so reading cannot
   * tell one group layout from another.
   */
  protected static final byte VERS_SER_GROUP = 1;
  
  protected String fName = null;
  
  public ValueGroup() {
    super();
  }
  
  public ValueGroup(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
  }
  
  @Override
  public IStruct<ValueGroup> getStruct() {
    return UserOdbTypes.GROUP;
  }
  
  public String getName() {
    return fName;
  }
  
  public void setName(String pName) {
    fName = pName;
    setDirty();
  }
  
  @Override
  public <RET extends IValue<ValueGroup>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // Runs after the base copy has taken the shared fields. A source that is not a ValueGroup
    // fails on this cast.
    fName = ((ValueGroup) pFromValue).fName;
    return (RET) this;
  }
  
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_GROUP);
    pWriter.addAsString(fAccount);
    writeStatus(pWriter);
    writeTouchStamp(pWriter);
    pWriter.addAsString(fName);
    writeGroupsAndRoles(pWriter);
    writeEmail(pWriter);
    writeExtandable(pWriter);
    pWriter.endValue(getStruct());
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Version de sérialisation, non utilisée
    pReader.skipByte();
    // Each read below mirrors one write in writeValue, in the same position.
    fAccount = pReader.getAsString();
    readStatus(pReader);
    readTouchStamp(pReader);
    fName = pReader.getAsString();
    readGroupsAndRoles(pReader);
    readEmail(pReader);
    readExtandable(pReader);
    // Values read from the database start clean. Values built from any other stream are marked
    // dirty.
    fDirty = !pInitFromDb;
  }
  
}
