/*
 * Keeps, for each user, a list of allowed role names and a list of denied role names, plus an
 * optional stamp, as a value that is decoded from its stream only when first needed. Every reader
 * and mutator calls unmarshall first so that fUserRoles is loaded. The setters then add or update
 * an entry through getOrCreateUserRoles and mark the value dirty. writeToStream keeps only entries
 * that still hold at least one role, and saveRolesSpecif asks the owner to drop the whole value
 * when no entry is filled. overrideRoles applies users' grants and denials to a caller's role set.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.Struct;
import eu.velvevo.orient.recordstruct.types.TypesPrimitives;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IResetContentAdapter;
import eu.velvevo.wspodb.struct.IValueRolesSpecifier;
import eu.velvevo.wspodb.struct.IValueStamp;
import eu.velvevo.wspodb.struct.lib.synch.ValueStamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class ValueRolesSpecifier extends ValueUpdatableLazyAbstract<ValueRolesSpecifier> implements IValueRolesSpecifier, IValueInitable, IResetContentAdapter {

  /**
   * Written first by writeToStream; readFromStream skips this byte without checking it.
   */
  protected static final byte VERS_SER_ROLES_SPECIFIER = -128;

  /**
   * copyFrom compares fUserRoles against this instance by identity to detect an untouched target,
   * and readFromStream reuses it for a zero count.
   */
  protected static final UserRoles[] EMPTY_ARRAY = new UserRoles[0];

  /**
   * One entry per user; lookups scan linearly and take the first entry whose user string matches,
   * and getOrCreateUserRoles appends only when no entry matches.
   */
  protected UserRoles[] fUserRoles;

  /**
   * Null unless read from the stream, copied on a move, or created on demand by getStamp.
   */
  protected ValueStamp fStamp;

  /**
   * fRefUser is set for every entry built in this class; a null role list means no roles, because
   * the setters store null for an empty collection.
   */
  public static class UserRoles {
    protected ValueStringCustom fRefUser;
    protected ValueArrayString fAllowedRoles;
    protected ValueArrayString fDeniedRoles;

    /**
     * && binds tighter than ||, so this is true when either list is non-null and non-empty; for
     * example, allowed null and denied ["x"] gives true.
     */
    public boolean isFilled() {
      return fAllowedRoles != null && fAllowedRoles.getPojo().length > 0 || fDeniedRoles != null && fDeniedRoles.getPojo().length > 0;
    }
  }

  public ValueRolesSpecifier() {
    // Starts from the shared empty array so copyFrom accepts a new instance.
    fUserRoles = EMPTY_ARRAY;
  }

  public ValueRolesSpecifier(IValueOwnerAware pOwner) {
    super(pOwner);
    fUserRoles = EMPTY_ARRAY;
  }

  protected ValueRolesSpecifier(IValueOwnerAware pOwner, StructReader pReader, int pLen) {
    // Lazy form: fUserRoles stays unset until unmarshall calls readFromStream at the reader's
    // current position.
    super(pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public Struct<ValueRolesSpecifier> getStruct() {
    return WspOdbTypes.ROLES_SPECIFIER;
  }

  @Override
  public <I> I getAdapted(final Class<I> pInterface) {
    if (pInterface == IResetContentAdapter.class) {
      return (I) this;
    }
    else {
      return super.getAdapted(pInterface);
    }
  }

  public IValueStamp getStamp() {
    // Decodes first so that a stamp stored in the stream is used instead of being replaced by a
    // new one.
    unmarshall();
    if (fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }

  @Override
  public Collection<String> getDeclaredUsers() {
    unmarshall();
    if (fUserRoles.length == 0) {
      // Shared immutable empty list; entries whose lists are both empty are skipped below, so a
      // user set only to empty lists is not reported.
      return Collections.EMPTY_LIST;
    }
    ArrayList<String> vResult = new ArrayList<>(fUserRoles.length);
    for (int i = 0; i < fUserRoles.length; i++) {
      if (fUserRoles[i].isFilled()) {
        vResult.add(fUserRoles[i].fRefUser.getPojo());
      }
    }
    return vResult;
  }

  @Override
  public Collection<String> getAllowedRoles(String pUser) {
    unmarshall();
    for (UserRoles vUserRole : fUserRoles) {
      if (vUserRole.fRefUser.getPojo().equals(pUser)) {
        // Uses the first matching entry; Arrays.asList gives a fixed-size list.
        return vUserRole.fAllowedRoles != null ? Arrays.asList(vUserRole.fAllowedRoles.getPojo()) : Collections.EMPTY_LIST;
      }
    }
    return Collections.EMPTY_LIST;
  }

  @Override
  public Collection<String> getDeniedRoles(String pUser) {
    unmarshall();
    for (UserRoles vUserRole : fUserRoles) {
      if (vUserRole.fRefUser.getPojo().equals(pUser)) {
        return vUserRole.fDeniedRoles != null ? Arrays.asList(vUserRole.fDeniedRoles.getPojo()) : Collections.EMPTY_LIST;
      }
    }
    return Collections.EMPTY_LIST;
  }

  @Override
  public void setAllowedRoles(String pUser, Collection<String> pRoles) {
    unmarshall();
    UserRoles vUserRoles = getOrCreateUserRoles(pUser);
    // A null or empty collection clears the list, and the entry then counts as unfilled unless
    // denied roles remain, so it is left out on the next write. For example, setAllowedRoles("u",
    // [a, b]) on an empty value appends an entry for u with allowed [a, b].
    if (pRoles != null && pRoles.size() > 0) {
      String[] vRoles = pRoles.toArray(new String[pRoles.size()]);
      vUserRoles.fAllowedRoles = TypesPrimitives.ARRAY_STRING.toValue(vRoles, this);
    }
    else {
      vUserRoles.fAllowedRoles = null;
    }
    setDirty();
  }

  @Override
  public void setDeniedRoles(String pUser, Collection<String> pRoles) {
    unmarshall();
    UserRoles vUserRoles = getOrCreateUserRoles(pUser);
    // Same rule as setAllowedRoles, applied to the denied list.
    if (pRoles != null && pRoles.size() > 0) {
      String[] vRoles = pRoles.toArray(new String[pRoles.size()]);
      vUserRoles.fDeniedRoles = TypesPrimitives.ARRAY_STRING.toValue(vRoles, this);
    }
    else {
      vUserRoles.fDeniedRoles = null;
    }
    setDirty();
  }

  @Override
  public void saveRolesSpecif() {
    unmarshall();
    int vLen = 0;
    for (int i = 0; i < fUserRoles.length; i++) {
      if (fUserRoles[i].isFilled()) {
        vLen++;
        // Only whether any entry is filled matters, so the scan stops at the first filled entry
        // and vLen acts as a flag.
        break;
      }
    }
    if (vLen == 0) {
      // Asks the owner through a named event to remove this value.
      fOwner.onOwnedValueEvent("removeThisValue", this, null);
    }
  }

  /**
   * Mutates and returns pRoles, which must be modifiable. Users are applied in order, allowed
   * roles first and then denied ones, so a user's denial wins over the same user's grant, but a
   * later user can add back a role. Example: {r}, then A with allowed [x] and denied [r] gives
   * {x}, then B with allowed [r] gives {x, r}.
   */
  public Set<String> overrideRoles(Set<String> pRoles, String[] pForUsers) {
    if (pForUsers == null) {
      return pRoles;
    }
    for (int i = 0; i < pForUsers.length; i++) {
      UserRoles vUserRoles = getUserRoles(pForUsers[i]);
      if (vUserRoles != null) {
        if (vUserRoles.fAllowedRoles != null) {
          String[] vRoles = vUserRoles.fAllowedRoles.getPojo();
          for (int j = 0; j < vRoles.length; j++) {
            pRoles.add(vRoles[j]);
          }
        }
        if (vUserRoles.fDeniedRoles != null) {
          String[] vRoles = vUserRoles.fDeniedRoles.getPojo();
          for (int j = 0; j < vRoles.length; j++) {
            pRoles.remove(vRoles[j]);
          }
        }
      }
    }
    return pRoles;
  }

  @Override
  public <RET extends IValue<ValueRolesSpecifier>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be a ValueRolesSpecifier.
    ValueRolesSpecifier vFrom = (ValueRolesSpecifier) pFromValue;
    // Only an untouched target with the shared empty array is accepted; any other array throws.
    if (fUserRoles != EMPTY_ARRAY) {
      throw new ScException("Merge userRoles not implemented.");
    }
    vFrom.unmarshall();
    if (vFrom.fUserRoles.length > 0) {
      fUserRoles = new UserRoles[vFrom.fUserRoles.length];
      for (int i = 0; i < vFrom.fUserRoles.length; i++) {
        UserRoles vUserRoles = vFrom.fUserRoles[i];
        UserRoles vNewUserRoles = new UserRoles();
        // Each child value is copied with this instance as its owner.
        vNewUserRoles.fRefUser = (ValueStringCustom) vUserRoles.fRefUser.copy(this, pObjective);
        if (vUserRoles.fAllowedRoles != null) {
          vNewUserRoles.fAllowedRoles = (ValueArrayString) vUserRoles.fAllowedRoles.copy(this, pObjective);
        }
        if (vUserRoles.fDeniedRoles != null) {
          vNewUserRoles.fDeniedRoles = (ValueArrayString) vUserRoles.fDeniedRoles.copy(this, pObjective);
        }
        fUserRoles[i] = vNewUserRoles;
      }
      setDirty();
    }
    // The stamp is carried over only when the objective is forMove.
    if (pObjective == CopyObjective.forMove && vFrom.fStamp != null) {
      if (fStamp == null) {
        fStamp = (ValueStamp) vFrom.fStamp.copy(this, pObjective);
      }
      else {
        fStamp.copyFrom(vFrom.fStamp, pObjective);
      }
    }
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // When the value is being removed, it is decoded first so that a stamp stored in the stream
    // exists and receives the event.
    if (pRemovedValue) {
      unmarshall();
    }
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Children are visited only on gotoNext: each entry's user, then its allowed roles, then its
    // denied roles, and finally the stamp. Any stopVisiting ends the walk at once.
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (int i = 0; i < fUserRoles.length; i++) {
        UserRoles vUserRoles = fUserRoles[i];
        if (vUserRoles.fRefUser.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
        if (vUserRoles.fAllowedRoles != null && vUserRoles.fAllowedRoles.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
        if (vUserRoles.fDeniedRoles != null && vUserRoles.fDeniedRoles.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
          return IValueVisitor.Result.stopVisiting;
        }
      }
      if (fStamp != null && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) {
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (pForceUnmarshall) {
      unmarshall();
    }
    // updateTouchStamp is handled here and not forwarded. Only a dirty value takes pParams as the
    // new Long touch stamp, and getStamp creates the stamp if it is absent. Other events reach the
    // stamp only when one exists.
    if (pEvent == "updateTouchStamp") {
      if(isDirty()) {
        Long vNewTS = (Long) pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    }
    else if (fStamp != null) {
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  /**
   * @see eu.velvevo.wspodb.struct.IResetContentAdapter#resetContent()
   */
  @Override
  public boolean resetContent() {
    // Returns true and leaves the entries and the stamp unchanged.
    return true;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.skipByte(); // Version
    // Values read between pushOwner and popOwner are given this instance as owner, so the pop at
    // the end must balance this push.
    pReader.pushOwner(this);
    int vLen = pReader.getAsIntDynLength();
    if (vLen == 0) {
      fUserRoles = EMPTY_ARRAY;
    }
    else {
      fUserRoles = new UserRoles[vLen];
      for (int i = 0; i < vLen; i++) {
        UserRoles vUserRoles = new UserRoles();
        fUserRoles[i] = vUserRoles;
        // The field order must match writeToStream: user, allowed roles or null, denied roles or
        // null, then after all entries the stamp or null.
        vUserRoles.fRefUser = (ValueStringCustom) pReader.getAsValue();
        vUserRoles.fAllowedRoles = (ValueArrayString) pReader.getAsValueOrNull();
        vUserRoles.fDeniedRoles = (ValueArrayString) pReader.getAsValueOrNull();
      }
    }
    fStamp = (ValueStamp) pReader.getAsValueOrNull();
    pReader.popOwner();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_ROLES_SPECIFIER); // Ajout de la version
    // On écrit les rôles uniquement s'ils contiennent des éléments
    int vLen = 0;
    for (int i = 0; i < fUserRoles.length; i++) {
      if (fUserRoles[i].isFilled()) {
        vLen++;
      }
    }
    pWriter.addAsIntDynLength(vLen);
    for (int i = 0; i < fUserRoles.length; i++) {
      UserRoles vUserRoles = fUserRoles[i];
      if(vUserRoles.isFilled()) {
        vUserRoles.fRefUser.writeValue(pWriter);
        pWriter.addAsValueOrNull(vUserRoles.fAllowedRoles);
        pWriter.addAsValueOrNull(vUserRoles.fDeniedRoles);
      }
    }
    pWriter.addAsValueOrNull(fStamp);
    pWriter.endValue(getStruct());
  }

  protected UserRoles getUserRoles(String pUser) {
    unmarshall();
    for (int i = 0; i < fUserRoles.length; i++) {
      if (fUserRoles[i].fRefUser.getPojo().equals(pUser)) {
        return fUserRoles[i];
      }
    }
    // Null when no entry matches; this method never creates an entry.
    return null;
  }

  protected UserRoles getOrCreateUserRoles(String pUser) {
    UserRoles vUserRoles = getUserRoles(pUser);
    if (vUserRoles != null) {
      return vUserRoles;
    }
    // Création d'un nouveau UserRoles
    UserRoles[] vNew = new UserRoles[fUserRoles.length + 1];
    System.arraycopy(fUserRoles, 0, vNew, 0, fUserRoles.length);
    vUserRoles = new UserRoles();
    vNew[fUserRoles.length] = vUserRoles;
    // The user value is built through the user-account type with this instance as owner; marking
    // the value dirty is left to the calling setter.
    vUserRoles.fRefUser = WspOdbTypes.USER_ACCOUNT.toValue(pUser, this);
    // on foutre le nouveau UserRoles dans le tableau qui sera marshallé
    fUserRoles = vNew;
    return vUserRoles;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other value raises ConversionException.
    if (pPojo != null) { throw new ConversionException(pStruct, pPojo); }
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Delegates to the lazy stream setup; pStruct is not used.
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

}
